/*
 * Stand-in for the SMS link gateway that com.dallanex.util.SmsUtil sends INNER_MT messages to
 * over TCP; it is not that gateway. A message is a 16-byte header (the type, 8 characters, and
 * the body's length, 8 digits) and a body of NAME=value lines. For each INNER_MT it Base64-decodes
 * MsgCon (MsgFmt 0: ASCII; 15: Chinese text in GBK), prints the number and the text, keeps them
 * in `received`, and answers with an MT_RESP_ message holding the Trace and Result=0.
 * Run: java stubs/SmsLinkGateway.java [PORT]   (127.0.0.1, port 8901 by default)
 */
package com.dallanex.stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SmsLinkGateway {
    /** {number, text} of each SMS taken, in order. */
    public final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private final ServerSocket server;

    public SmsLinkGateway(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[16];
                in.readFully(head);
                String type = new String(head, 0, 8, StandardCharsets.US_ASCII);
                byte[] body = new byte[Integer.parseInt(new String(head, 8, 8, StandardCharsets.US_ASCII))];
                in.readFully(body);
                Map<String, String> fields = new HashMap<>();
                for (String line : new String(body, StandardCharsets.US_ASCII).split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        fields.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                }
                String result = "1";
                if ("INNER_MT".equals(type)) {
                    Charset cs = "15".equals(fields.get("MsgFmt")) ? Charset.forName("GBK") : StandardCharsets.US_ASCII;
                    String text = new String(Base64.getDecoder().decode(fields.get("MsgCon")), cs);
                    received.add(new String[] { fields.get("Mobile"), text });
                    System.out.println("SMS to " + fields.get("Mobile") + ": " + text);
                    result = "0";
                }
                byte[] reply = ("Trace=" + fields.get("Trace") + "\nResult=" + result + "\n").getBytes(StandardCharsets.US_ASCII);
                out.write((String.format("MT_RESP_%08d", reply.length) + new String(reply, StandardCharsets.US_ASCII))
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (EOFException e) {
            // the sender closed the link
        } catch (IOException | RuntimeException e) {
            System.out.println("link error: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8901;
        new SmsLinkGateway(port);
        System.out.println("SMS link gateway stand-in on 127.0.0.1:" + port);
    }
}
