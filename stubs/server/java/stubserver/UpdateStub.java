// Stand-in for the app's update server, which can't be had here: answers the update check with the
// version in stubs/server/data/update/update.json when it is above the app's version code (notes,
// and params title/isForce/pkgSize/url/md5 worked out from the real file), and serves that file
// with an ETag, honouring Range and If-Range for resumed downloads.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateStub {
    private final StubServer server;
    private final JsonObject latest;
    /** The newest version code offered; update.json's unless set. */
    public volatile int versionCode;

    public UpdateStub(StubServer s) throws IOException {
        server = s;
        latest = new JsonParser().parse(new String(Files.readAllBytes(StubServer.data("update")
                .resolve("update.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        versionCode = latest.get("versionCode").getAsInt();
        s.http().createContext("/update/check", this::check);
        s.http().createContext("/update/files/", this::serveFile);
    }

    /** GET /update/check?versionCode=N */
    private void check(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        JsonObject reply = new JsonObject();
        int appVersion;
        try {
            appVersion = Integer.parseInt(query.replaceFirst(".*\\bversionCode=([0-9]+).*", "$1"));
        } catch (RuntimeException e) {
            reply.addProperty("code", 1);
            reply.addProperty("desc", "versionCode missing");
            send(ex, 400, reply);
            return;
        }
        reply.addProperty("code", 0);
        if (versionCode > appVersion) {
            String name = latest.get("file").getAsString();
            byte[] apk = Files.readAllBytes(StubServer.data("update").resolve(name));
            JsonObject params = new JsonObject();
            params.addProperty("title", latest.get("title").getAsString());
            params.addProperty("isForce", latest.get("isForce").getAsString());
            params.addProperty("pkgSize", String.valueOf(apk.length));
            params.addProperty("url", server.baseUrl() + "/update/files/" + name);
            params.addProperty("md5", md5Hex(apk));
            reply.addProperty("desc", "newer version " + versionCode);
            reply.addProperty("notes", latest.get("notes").getAsString());
            reply.add("params", params);
        } else {
            reply.addProperty("desc", "up to date");
        }
        send(ex, 200, reply);
    }

    /** GET of a file in the update data folder, named by the last segment of the path. */
    public void serveFile(HttpExchange ex) throws IOException {
        Path file = StubServer.data("update").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName());
        if (!Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String eTag = "\"" + md5Hex(bytes) + "\"";
        Headers headers = ex.getResponseHeaders();
        headers.set("ETag", eTag);
        headers.set("Accept-Ranges", "bytes");
        headers.set("Content-Type", "application/vnd.android.package-archive");
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        int start = 0;
        int end = bytes.length - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(eTag))) {
            String[] bounds = range.substring(6).split("-", 2);
            start = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Integer.parseInt(bounds[1]));
            }
            if (start > end) {
                headers.set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
            status = 206;
        }
        ex.sendResponseHeaders(status, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, start, end - start + 1);
        }
    }

    private static void send(HttpExchange ex, int code, JsonObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
