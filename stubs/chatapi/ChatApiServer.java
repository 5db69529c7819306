/*
 * The constructor binds to the loopback address and starts serving at once, so callers need only
 * port(), the two getters and stop(). handle checks path and method first (404), then the cookie
 * (401), then pulls the needed string field out of the body with a regex, undoing its JSON escapes
 * (400 if absent). A read replaces the group's mark while a message is appended, and readMark and
 * messages give null or an empty list for an unknown group.
 */
package chatapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the chat API server, which can't be had here. It listens on 127.0.0.1, accepts one
 * session cookie (any other gets 401) and serves only the two requests that the notification
 * actions send: POST /groups/{id}/read {"message_id": ...} and POST /groups/{id}/messages
 * {"text": ...}. Each group's read mark and messages are kept in memory, and each accepted
 * request is printed.
 *
 * Run it on its own: java stubs/chatapi/ChatApiServer.java PORT COOKIE
 */
public final class ChatApiServer {
    private final HttpServer server;
    private final String cookie;
    private final Map<String, String> readMarks = new ConcurrentHashMap<>();
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();

    public ChatApiServer(int port, String cookie) throws IOException {
        this.cookie = cookie;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/groups/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ChatApiServer server = new ChatApiServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("chat API stand-in on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String readMark(String groupId) {
        return readMarks.get(groupId);
    }

    public List<String> messages(String groupId) {
        return messages.getOrDefault(groupId, List.of());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (parts.length != 4 || !"POST".equals(exchange.getRequestMethod())
                || !(parts[3].equals("read") || parts[3].equals("messages"))) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        if (!cookie.equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String group = parts[2];
        String value = stringField(body, parts[3].equals("read") ? "message_id" : "text");
        if (value == null) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        if (parts[3].equals("read")) {
            readMarks.put(group, value);
        } else {
            messages.computeIfAbsent(group, g -> new ArrayList<>()).add(value);
        }
        System.out.println("POST " + exchange.getRequestURI().getPath() + " " + body);
        reply(exchange, 200, "{\"ok\":true}");
    }

    /** The string value of {@code key} in a flat JSON object, with its escapes undone. */
    private static String stringField(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String raw = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') {
                out.append(c);
            } else if (raw.charAt(++i) == 'u') {
                out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                char e = raw.charAt(i);
                out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
        }
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
