/*
 * Stand-in for Qiniu's upload server, for AppHost and the tests: plain Java on a free loopback port.
 * It takes what qiniu-java-sdk sends, the multipart form upload and the V2 resumable calls, keeps
 * each object's bytes under its bucket and key, and answers {"key","hash"} with Qiniu's etag of
 * the stored bytes. A malformed or expired token gets 401 with an error message.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import com.qiniu.util.Etag;
import com.qiniu.util.Md5;
import com.qiniu.util.UrlSafeBase64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class QiniuUpServer {
    /** Stored objects by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Runs on the server's thread as each request arrives, before it is answered. */
    public volatile Runnable onRequest;

    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private final HttpServer server;

    public QiniuUpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Runnable hook = onRequest;
        if (hook != null) {
            hook.run();
        }
        int status = 200;
        Map<String, Object> reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/")) {
                Map<String, byte[]> form = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                String token = form.containsKey("token") ? new String(form.get("token"), UTF_8) : null;
                reply = store(bucket(token), new String(form.get("key"), UTF_8), form.get("file"));
            } else {
                reply = resumable(exchange.getRequestMethod(), path.split("/"),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (SecurityException e) {
            status = 401;
            reply = Map.of("error", e.getMessage());
        }
        byte[] json = new Gson().toJson(reply).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    /** path: "", "buckets", bucket, "objects", urlsafe-base64 key, "uploads"[, uploadId[, partNumber]]. */
    private Map<String, Object> resumable(String method, String[] path, String authorization, byte[] body) {
        String bucket = bucket(authorization == null ? null : authorization.replaceFirst("^UpToken ", ""));
        if (path.length == 6) {
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new ConcurrentHashMap<>());
            return Map.of("uploadId", uploadId, "expireAt", System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
        }
        Map<Integer, byte[]> parts = uploads.get(path[6]);
        if (path.length == 8 && method.equals("PUT")) {
            parts.put(Integer.parseInt(path[7]), body);
            return Map.of("etag", Etag.data(body), "md5", Md5.md5(body));
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (JsonElement part : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject().getAsJsonArray("parts")) {
            data.writeBytes(parts.get(part.getAsJsonObject().get("partNumber").getAsInt()));
        }
        uploads.remove(path[6]);
        return store(bucket, new String(UrlSafeBase64.decode(path[4]), UTF_8), data.toByteArray());
    }

    private Map<String, Object> store(String bucket, String key, byte[] data) {
        objects.put(bucket + "/" + key, data);
        return Map.of("key", key, "hash", Etag.data(data));
    }

    /** The bucket that an upload token "AK:sign:urlsafe-base64(policy)" grants, while its deadline holds. */
    private static String bucket(String token) {
        JsonObject policy;
        try {
            // Only the policy part is read, so any access key and signature pass here. Qiniu, by
            // contrast, verifies the token's HMAC-SHA1 signature with the secret key.
            String[] parts = token.split(":");
            policy = JsonParser.parseString(new String(UrlSafeBase64.decode(parts[2]), UTF_8)).getAsJsonObject();
            if (parts.length != 3 || !policy.has("scope") || !policy.has("deadline")) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            throw new SecurityException("bad token");
        }
        if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
            throw new SecurityException("expired token");
        }
        // Only the bucket before the first colon of scope is kept, so a bucket:key scope lets any
        // key be stored here, whereas Qiniu accepts only that key.
        return policy.get("scope").getAsString().split(":")[0];
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> fields = new HashMap<>();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd >= 0 && name.find() && name.start() < headerEnd) {
                fields.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(ISO_8859_1));
            }
        }
        return fields;
    }
}
