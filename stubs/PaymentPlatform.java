/*
 * Stand-in for the payment platform that com.dallanex.mer.MerRemoteUMF calls; it is not that
 * platform. It checks the merchant's Signature (SHA256withRSA, Base64): of the JSON body, sent as
 * a header, for a POST; of the sorted key=value&... text of the parameters, sent as the Signature
 * parameter, for a GET. A request whose Signature fails the check gets 401; one with no Signature
 * is answered like any other. Otherwise a path holding
 * "redirect" gets a 302 to /page on this host, and any other path 200 with
 * {"meta":{"ret_code":"0000","ret_msg":"success"},"data":THE REQUEST'S FIELDS}, signed with the
 * platform's private key in a Signature header.
 * Run: java stubs/PaymentPlatform.java PORT PLATFORM_PRIVATE_KEY.pem MERCHANT_PUBLIC_KEY.pem
 *      (PEM files: the platform's PKCS#8 private key, the merchant's X.509 public key)
 */
package com.dallanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class PaymentPlatform {
    private final HttpServer server;
    private final PrivateKey platformKey;
    private final PublicKey merchantKey;

    public PaymentPlatform(int port, PrivateKey platformKey, PublicKey merchantKey) throws IOException {
        this.platformKey = platformKey;
        this.merchantKey = merchantKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String plain;
        String data;
        String sign;
        if ("POST".equals(ex.getRequestMethod())) {
            plain = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            data = plain;
            sign = ex.getRequestHeaders().getFirst("Signature");
        } else {
            Map<String, String> params = new TreeMap<>();
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            sign = params.remove("Signature");
            StringBuilder text = new StringBuilder();
            StringBuilder json = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
                json.append(json.length() > 0 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
            }
            plain = text.toString();
            data = "{" + json + "}";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + plain);
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(merchantKey);
            verifier.update(plain.getBytes(StandardCharsets.UTF_8));
            if (sign != null && !verifier.verify(Base64.getDecoder().decode(sign))) {
                reply(ex, 401, "{\"meta\":{\"ret_code\":\"401\",\"ret_msg\":\"signature check failed\"}}", null);
            } else if (ex.getRequestURI().getPath().contains("redirect")) {
                ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + getPort() + "/page");
                reply(ex, 302, "", null);
            } else {
                String json = "{\"meta\":{\"ret_code\":\"0000\",\"ret_msg\":\"success\"},\"data\":" + data + "}";
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(platformKey);
                signer.update(json.getBytes(StandardCharsets.UTF_8));
                reply(ex, 200, json, Base64.getEncoder().encodeToString(signer.sign()));
            }
        } catch (Exception e) {
            reply(ex, 500, "{\"meta\":{\"ret_code\":\"500\",\"ret_msg\":" + quote(e.toString()) + "}}", null);
        }
    }

    private static void reply(HttpExchange ex, int status, String body, String sign) throws IOException {
        if (sign != null) {
            ex.getResponseHeaders().set("Signature", sign);
        }
        byte[] bs = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bs.length == 0 ? -1 : bs.length);
        ex.getResponseBody().write(bs);
        ex.close();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static byte[] pem(String file) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.US_ASCII);
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }

    public static void main(String[] args) throws Exception {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        new PaymentPlatform(Integer.parseInt(args[0]), rsa.generatePrivate(new PKCS8EncodedKeySpec(pem(args[1]))),
                rsa.generatePublic(new X509EncodedKeySpec(pem(args[2]))));
        System.out.println("payment platform stand-in on 127.0.0.1:" + args[0]);
    }
}
