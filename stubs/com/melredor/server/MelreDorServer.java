// Stand-in for the MelreDor server, which can't be had here: a small HTTP server on 127.0.0.1 that turns
// a sid into a login token and numbers and signs orders. The manifest's ml_server_url points at it.
package com.melredor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class MelreDorServer {
    private static final String SIGN_KEY = "stand-in-sign-key";
    private static final AtomicLong orders = new AtomicLong(System.currentTimeMillis());

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = query(exchange);
            byte[] body;
            try {
                boolean verify = exchange.getRequestURI().getPath().equals("/verify");
                body = (verify ? verify(query) : order(query)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A token for a non-empty sid; the account id is derived from the sid. */
    private static JSONObject verify(Map<String, String> query) throws Exception {
        String sid = query.getOrDefault("sid", "");
        if (sid.isEmpty()) {
            return new JSONObject().put("suc", false);
        }
        String accountId = md5(sid).substring(0, 12);
        return new JSONObject().put("suc", true).put("sdkUserID", accountId)
                .put("extension", new JSONObject().put("accountId", accountId).toString());
    }

    /** Any other path: a new order id, and the order's fields signed with the server's key. */
    private static JSONObject order(Map<String, String> query) throws Exception {
        String orderID = String.valueOf(orders.incrementAndGet());
        JSONObject extension = new JSONObject().put("sign", md5(orderID + query + SIGN_KEY));
        if (query.containsKey("amount")) {
            extension.put("amount", query.get("amount"));
        }
        return new JSONObject().put("orderID", orderID).put("extension", extension.toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
