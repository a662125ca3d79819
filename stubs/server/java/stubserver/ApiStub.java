// Stand-in for the app's API server, which can't be had here: serves the schedule, the recommended
// apps, messages (notices only for a logged-in token) and the logged-in phone's ticket from
// stubs/server/data/api, "sends" a random SMS code per phone by writing it to its log, logs a phone
// in with its latest code only, and refuses a request whose SignUtil signature does not match.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.SignUtil;

public class ApiStub {
    public static final int OK = 0;
    public static final int BAD_SIGN = 10001;
    public static final int BAD_CODE = 10002;
    public static final int BAD_MOBILE = 10003;
    public static final int NO_TICKET = 20001;
    public static final int NOT_LOGGED_IN = 90000;

    /** The server's log: "request <path>" per API request, "SMS to <phone>: <code>" per code sent. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> uids = new ConcurrentHashMap<>();
    /** token → phone of each logged-in session. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final StubServer server;

    public ApiStub(StubServer s) {
        server = s;
        s.http().createContext("/api/", this::handle);
    }

    /** The code in the last SMS the log shows for the phone; null when none was sent. */
    public String lastCode(String phone) {
        String code = null;
        synchronized (log) {
            for (String line : log) {
                if (line.startsWith("SMS to " + phone + ": ")) {
                    code = line.substring(line.lastIndexOf(' ') + 1);
                }
            }
        }
        return code;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        if (path.startsWith("files/")) {
            Path file = StubServer.data("api").resolve(path);
            boolean found = Files.isRegularFile(file);
            String type = path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
            send(ex, found ? 200 : 404, type, found ? Files.readAllBytes(file) : new byte[0]);
            return;
        }
        log.add("request " + path);
        Map<String, String> form = form(new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        JsonObject reply;
        if (!signed(form)) {
            reply = reply(BAD_SIGN, "签名错误", null);
        } else {
            reply = answer(path, form);
        }
        if (reply == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String path, Map<String, String> form) throws IOException {
        String mobile = form.get("mobile");
        String phone = form.get("token") == null ? null : sessions.get(form.get("token"));
        if (phone != null && !uids.get(phone).equals(form.get("uid"))) {
            phone = null;
        }
        switch (path) {
            case "sendVerifyCode":
                if (mobile == null || !mobile.matches("\\d{11}")) {
                    return reply(BAD_MOBILE, "请输入正确的手机号", null);
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(mobile, code);
                log.add("SMS to " + mobile + ": " + code);
                System.out.println("[api stub] SMS to " + mobile + ": " + code);
                return reply(OK, "验证码已发送", null);
            case "loginByMobile":
                if (mobile == null || form.get("code") == null || !form.get("code").equals(codes.get(mobile))) {
                    return reply(BAD_CODE, "验证码错误", null);
                }
                codes.remove(mobile);
                if (!uids.containsKey(mobile)) {
                    uids.put(mobile, "u" + (10000 + uids.size()));
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, mobile);
                JsonObject user = new JsonObject();
                user.addProperty("uid", uids.get(mobile));
                user.addProperty("token", token);
                return reply(OK, "登录成功", user);
            case "getSchedule":
                return reply(OK, "成功", data("schedule.json"));
            case "getAppList":
                return reply(OK, "成功", data("apps.json"));
            case "getMessages":
                JsonObject messages = data("messages.json").getAsJsonObject();
                if (phone == null) {
                    messages.add("notices", new JsonArray());
                }
                return reply(OK, "成功", messages);
            case "checkOrder":
                if (phone == null) {
                    return reply(NOT_LOGGED_IN, "请先登录", null);
                }
                JsonElement ticket = data("tickets.json").getAsJsonObject().get(phone);
                if (ticket == null) {
                    JsonObject registered = new JsonObject();
                    registered.addProperty("mobile", phone);
                    return reply(NO_TICKET, "该手机号未购票", registered);
                }
                return reply(OK, "成功", ticket);
            default:
                return null;
        }
    }

    /** The request's sign is SignUtil's md5 of its other params as the app builds it. */
    private static boolean signed(Map<String, String> form) {
        Map<String, Object> params = new HashMap<String, Object>(form);
        Object sign = params.remove("sign");
        try {
            return sign != null && sign.equals(SignUtil.md5Hex(SignUtil.buildQueryString(params, false), 0));
        } catch (IOException e) {
            return false;
        }
    }

    private JsonElement data(String name) throws IOException {
        String text = new String(Files.readAllBytes(StubServer.data("api").resolve(name)), StandardCharsets.UTF_8);
        return new JsonParser().parse(text.replace("{base}", server.baseUrl()));
    }

    private static JsonObject reply(int code, String desc, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("desc", desc);
        reply.addProperty("flag", code == OK);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
