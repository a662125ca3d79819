// Stand-in for the OC cloud server of the AR scan, which can't be had here: serves start schemas,
// preloaded targets and AR assets from stubs/server/data/oc in the statusCode/result envelope,
// after checking ocKey, timestamp and the SHA-256 signature as OCAuth builds them, and serves the
// target images and .ezp files (data/oc/files) they point to.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class OcStub {
    public final String key = "stub-oc-key";
    public final String secret = "stub-oc-secret";
    public final String startSchemaId = "s1";
    /** A timestamp further than this from the server's clock is refused. */
    private static final long MAX_SKEW_MS = 10 * 60 * 1000;

    private final StubServer server;

    public OcStub(StubServer s) {
        server = s;
        s.http().createContext("/oc/", this::handle);
    }

    /** The server address for OCClient, which appends paths without a separator. */
    public String address() {
        return server.baseUrl() + "/oc/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/oc/".length());
        if (path.startsWith("files/")) {
            Path file = StubServer.data("oc").resolve(path);
            send(ex, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
            return;
        }
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        JSONObject reply = new JSONObject();
        try {
            reply.put("timestamp", System.currentTimeMillis());
            reply.put("path", ex.getRequestURI().getPath());
            String refusal = checkAuth(query);
            JSONObject result = refusal == null ? result(path, query) : null;
            if (refusal != null) {
                reply.put("statusCode", 401).put("error", "Unauthorized").put("msg", refusal);
            } else if (result == null) {
                reply.put("statusCode", 404).put("error", "Not Found").put("msg", "no such resource: " + path);
            } else {
                reply.put("statusCode", 0).put("msg", "success").put("result", result);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Null when the request is signed right, else why not. */
    private String checkAuth(Map<String, String> query) {
        if (!key.equals(query.get("ocKey"))) {
            return "unknown ocKey";
        }
        try {
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(query.get("timestamp"))) > MAX_SKEW_MS) {
                return "timestamp expired";
            }
        } catch (NumberFormatException e) {
            return "bad timestamp";
        }
        TreeMap<String, String> signed = new TreeMap<>(query);
        String signature = signed.remove("signature");
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            content.append(e.getKey()).append(e.getValue());
        }
        content.append(secret);
        return sha256Hex(content.toString()).equals(signature) ? null : "signature mismatch";
    }

    /** The record that the path names, with its options applied; null when there is none. */
    private JSONObject result(String path, Map<String, String> query) throws IOException, JSONException {
        String[] parts = path.split("/");
        String id = parts[parts.length - 1];
        JSONObject record;
        if (path.startsWith("startschema/")) {
            record = record("startschema", id);
            if (record != null && !"true".equals(query.get("loadARBindings"))) {
                record.remove("arBindings");
            }
        } else if (path.startsWith("preload/targets/schema/")) {
            record = record("preload", id);
            if (record != null && "true".equals(query.get("activeOnly"))) {
                JSONArray targets = record.getJSONArray("targets");
                JSONArray active = new JSONArray();
                for (int i = 0; i < targets.length(); i++) {
                    if ("1".equals(targets.getJSONObject(i).optString("active"))) {
                        active.put(targets.getJSONObject(i));
                    }
                }
                record.put("targets", active);
            }
        } else if (path.startsWith("assetslibrary/")) {
            record = record("assetslibrary", id);
        } else {
            record = null;
        }
        return record;
    }

    private JSONObject record(String kind, String id) throws IOException, JSONException {
        Path file = StubServer.data("oc").resolve(kind).resolve(id + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        return new JSONObject(text.replace("{files}", server.baseUrl() + "/oc/files"));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new TreeMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String sha256Hex(String content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
