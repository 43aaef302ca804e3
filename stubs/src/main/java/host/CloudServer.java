// Stand-in for the cloud config server that the plug-in syncs its config files with: keeps each
// account's files on loopback and answers the API the plug-in calls.
// Start: CloudServer <port> <storage limit in bytes> <token>=<email> ...
package host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] HASHED = {"config.yml", "messages.yml", "scoreboard.yml", "tab.yml"};

    private final HttpServer http;
    private final long storageLimit;
    private final Map<String, String> emails;
    private final Map<String, Map<String, String>> files = new ConcurrentHashMap<>();

    public CloudServer(int port, long storageLimit, Map<String, String> emailsByToken) throws IOException {
        this.storageLimit = storageLimit;
        this.emails = emailsByToken;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] account = args[i].split("=", 2);
            accounts.put(account[0], account[1]);
        }
        CloudServer server = new CloudServer(Integer.parseInt(args[0]), Long.parseLong(args[1]), accounts);
        System.out.println("Cloud config stand-in listening on http://localhost:" + server.getPort());
    }

    public int getPort() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    /** The files stored for an account, by file name. */
    public Map<String, String> files(String token) {
        return files.computeIfAbsent(token, t -> new ConcurrentHashMap<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String token = query.get("token");
        if (token == null || !emails.containsKey(token)) {
            respond(exchange, 401, Map.of("error", "invalid or expired token"));
            return;
        }
        Map<String, String> stored = files(token);
        switch (exchange.getRequestURI().getPath()) {
            case "/api/user/me" -> respond(exchange, 200,
                    Map.of("email", emails.get(token), "storageUsed", used(stored), "storageLimit", storageLimit));
            case "/api/storage/save" -> {
                Map<String, String> saved = new HashMap<>();
                JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("files").entrySet()
                        .forEach(e -> saved.put(e.getKey(), e.getValue().getAsString()));
                if (used(saved) > storageLimit) {
                    respond(exchange, 413, Map.of("error", "storage limit reached"));
                    return;
                }
                stored.clear();
                stored.putAll(saved);
                respond(exchange, 200, Map.of("success", true));
            }
            case "/api/storage/load" -> respond(exchange, 200, Map.of("files", stored));
            case "/api/storage/check" -> {
                String hash = hash(stored);
                respond(exchange, 200, Map.of("changed", !hash.equals(query.get("hash")), "hash", hash));
            }
            default -> respond(exchange, 404, Map.of("error", "not found"));
        }
    }

    private static long used(Map<String, String> files) {
        return files.values().stream().mapToLong(s -> s.getBytes(StandardCharsets.UTF_8).length).sum();
    }

    /** The hash the plug-in computes of its own files: SHA-256 of them as one JSON object, 16 hex digits. */
    private static String hash(Map<String, String> files) {
        StringBuilder json = new StringBuilder("{");
        for (String name : HASHED) {
            String escaped = files.getOrDefault(name, "").replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
            json.append(json.length() > 1 ? "," : "").append('"').append(name).append("\":\"").append(escaped).append('"');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.append('}').toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void respond(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
