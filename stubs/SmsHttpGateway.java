/*
 * Stand-in for the SMS HTTP gateway that com.dallanex.util.SmsUtil2 sends to; it is not that
 * gateway. It takes PUT /sms/mt2/txt/SENDER/NUMBER/rpid.xml/?METHOD=PUT&rpt=true&c=TEXT, prints
 * the number and the URL-decoded text, keeps them in `received`, and answers 200 with a short
 * XML receipt (400 for any other request).
 * Run: java stubs/SmsHttpGateway.java [PORT]   (127.0.0.1, port 8081 by default)
 */
package com.dallanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SmsHttpGateway {
    /** {number, text} of each SMS taken, in order. */
    public final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public SmsHttpGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sms/mt2/txt/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String query = ex.getRequestURI().getRawQuery();
        String text = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("c=")) {
                text = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
        }
        String reply;
        int status = 200;
        if (!"PUT".equals(ex.getRequestMethod()) || path.length < 7 || text == null) {
            status = 400;
            reply = "<error>expected PUT /sms/mt2/txt/SENDER/NUMBER/rpid.xml/?c=TEXT</error>";
        } else {
            received.add(new String[] { path[5], text });
            System.out.println("SMS to " + path[5] + ": " + text);
            reply = "<rpid>" + received.size() + "</rpid>";
        }
        byte[] bs = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bs.length);
        ex.getResponseBody().write(bs);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        new SmsHttpGateway(port);
        System.out.println("SMS HTTP gateway stand-in on 127.0.0.1:" + port);
    }
}
