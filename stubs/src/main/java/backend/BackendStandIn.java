/*
 * Stands in for the SDK's backend, which can't be had here: the app-key verification endpoint, the
 * presigned (S3-style) multipart upload form and the session cancel URL. A small HTTP server on
 * 127.0.0.1 (a free port) built on the JDK's com.sun.net.httpserver; every reply is computed from
 * the request it answers. Only the response fields the SDK reads are sent.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn {
    /** The upload form keys the SDK looks up in data.s3, one per file folder. */
    private static final String[] FILE_KEYS = {"data", "video", "icon", "sdklogs", "bundle"};

    private final Set<String> appKeys;
    private final File uploadDir;
    private final HttpServer server;
    private volatile long tokenLifetimeSeconds = 3600;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> etags = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> cancelled = Collections.synchronizedList(new ArrayList<>());
    private volatile int verifyCount;
    private final List<JSONObject> sessionFilterRules = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Object> replyFields = Collections.synchronizedMap(new LinkedHashMap<>());

    public BackendStandIn(Set<String> appKeys, File uploadDir) throws IOException {
        this.appKeys = appKeys;
        this.uploadDir = uploadDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/verify", exchange -> answer(exchange, this::verify));
        server.createContext("/upload", exchange -> answer(exchange, this::upload));
        server.createContext("/cancel/", exchange -> answer(exchange, this::cancel));
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public BackendStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** X-Amz-Expires of the upload forms handed out from now on. */
    public void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /**
     * Adds a session filter rule (attribute, operator, values) to the settings of the verification
     * replies from now on; the SDK keeps a session only when it matches every rule.
     */
    public void addSessionFilterRule(String attribute, String operator, Object... values) throws Exception {
        sessionFilterRules.add(new JSONObject().put("attribute", attribute).put("operator", operator)
                .put("value", new JSONArray(java.util.Arrays.asList(values))));
    }

    /**
     * Sets a field of the verification replies from now on: a field of data (recordingEnabled,
     * uploadEnabled) or, named "settings.NAME", of its settings (settings.maxOfflineVideos).
     */
    public void setReplyField(String name, Object value) {
        replyFields.put(name, value);
    }

    public int verifyCount() {
        return verifyCount;
    }

    /** One line per request received, in order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** Stored upload key to the ETag (MD5 of the stored body). */
    public Map<String, String> etags() {
        return new LinkedHashMap<>(etags);
    }

    public List<String> cancelled() {
        return new ArrayList<>(cancelled);
    }

    private void verify(HttpExchange exchange) throws Exception {
        verifyCount++;
        JSONObject request;
        try {
            request = new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
        } catch (Exception e) {
            received.add("verify: unreadable body");
            reply(exchange, 400, failure("Malformed request"));
            return;
        }
        String appKey = request.optString("appKey");
        if (!appKeys.contains(appKey)) {
            received.add("verify appKey=" + appKey + " -> refused");
            reply(exchange, 401, failure("Invalid app key"));
            return;
        }
        // A re-verification names the backend session it belongs to; a new start gets a new one.
        String sessionId = request.optString("sessionId");
        if (sessionId.isEmpty()) {
            sessionId = UUID.randomUUID().toString();
        }
        SimpleDateFormat amzDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        amzDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        String issued = amzDate.format(new Date());
        JSONObject s3 = new JSONObject();
        for (String fileKey : FILE_KEYS) {
            JSONObject body = new JSONObject()
                    .put("key", sessionId + "/" + fileKey)
                    .put("X-Amz-Date", issued)
                    .put("X-Amz-Expires", tokenLifetimeSeconds)
                    .put("success_action_status", "201");
            s3.put(fileKey, new JSONObject().put("url", baseUrl() + "/upload").put("body", body));
        }
        JSONObject data = new JSONObject()
                .put("sessionId", sessionId)
                .put("recordingEnabled", true)
                .put("uploadEnabled", true)
                .put("settings", new JSONObject().put("videoQuality", 3).put("sessionFilterRules", new JSONArray(sessionFilterRules)))
                .put("s3", s3)
                .put("cancelledSessionUrl", baseUrl() + "/cancel/" + sessionId);
        synchronized (replyFields) {
            for (Map.Entry<String, Object> field : replyFields.entrySet()) {
                String name = field.getKey();
                (name.startsWith("settings.") ? data.getJSONObject("settings") : data)
                        .put(name.substring(name.startsWith("settings.") ? 9 : 0), field.getValue());
            }
        }
        received.add("verify appKey=" + appKey + " -> session " + sessionId);
        reply(exchange, 200, new JSONObject().put("status", true).put("data", data));
    }

    private void upload(HttpExchange exchange) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            received.add("upload: not a multipart form");
            reply(exchange, 400, failure("Expected multipart/form-data"));
            return;
        }
        String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "");
        Map<String, byte[]> parts = parseMultipart(readBody(exchange), boundary);
        byte[] file = parts.get("file");
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null;
        if (file == null || key == null || key.contains("..")) {
            received.add("upload: missing key or file part");
            reply(exchange, 400, failure("Missing key or file"));
            return;
        }
        File target = new File(uploadDir, key);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), file);
        String etag = md5Hex(file);
        etags.put(key, etag);
        received.add("upload key=" + key + " bytes=" + file.length + " etag=" + etag);
        String status = parts.containsKey("success_action_status")
                ? new String(parts.get("success_action_status"), StandardCharsets.UTF_8) : "204";
        exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
        exchange.sendResponseHeaders(Integer.parseInt(status.trim()), -1);
        exchange.close();
    }

    private void cancel(HttpExchange exchange) throws Exception {
        String sessionId = exchange.getRequestURI().getPath().substring("/cancel/".length());
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        cancelled.add(sessionId);
        received.add("cancel session " + sessionId + " " + body);
        reply(exchange, 200, new JSONObject().put("status", true));
    }

    private static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("status", false).put("error", new JSONObject().put("message", message));
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Part name to part body, for a multipart/form-data body. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart > body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // the CRLF before the next delimiter
            byte[] content = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
