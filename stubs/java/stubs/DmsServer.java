/*
 * Each request body is read as a URL-encoded form and handed, with the world file's "dms" object,
 * to login or keyList, whose JSON is sent back with HTTP status 200. Tokens are held in memory by
 * this instance and are never removed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the DMS key server (it can't be had here): a small working replacement on
 * 127.0.0.1 that serves the users and keys of the world file's "dms" part.
 * POST /dms/app/appLogin checks APPID, SIGN, user and password and answers a fresh token;
 * POST /dms/app/devicesList checks SIGN and TOKEN and answers that user's keys.
 * Results: "0" done, "1001" bad app id or sign, "1002" wrong user or password, "1003" bad token.
 */
public final class DmsServer {

    private final HttpServer server;
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    private DmsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/dms/app/appLogin", exchange -> answer(exchange, this::login));
        server.createContext("/dms/app/devicesList", exchange -> answer(exchange, this::keyList));
        server.start();
    }

    /** Starts the server on the port (0: a free one). */
    public static DmsServer start(int port) throws IOException {
        return new DmsServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("DMS server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    private interface Handler {
        JSONObject handle(Map<String, String> form, JSONObject dms) throws JSONException;
    }

    private JSONObject login(Map<String, String> form, JSONObject dms) throws JSONException {
        if (!signed(form, dms)) {
            return result("1001");
        }
        JSONArray users = dms.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("userName").equals(form.get("USERNAME")) && user.getString("password").equals(form.get("PASSWORD"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, user);
                return result("0").put("token", token);
            }
        }
        return result("1002");
    }

    private JSONObject keyList(Map<String, String> form, JSONObject dms) throws JSONException {
        if (!signed(form, dms)) {
            return result("1001");
        }
        JSONObject user = tokens.get(String.valueOf(form.get("TOKEN")));
        return user == null ? result("1003") : result("0").put("AppkeyList", user.getJSONArray("keys"));
    }

    private static JSONObject result(String code) throws JSONException {
        return new JSONObject().put("result", code);
    }

    /**
     * APPID must be the app's, and SIGN the upper-case MD5 of the other fields, sorted, as
     * name=value&..., then &KEY= and the app key.
     */
    private static boolean signed(Map<String, String> form, JSONObject dms) throws JSONException {
        if (!dms.getString("appId").equals(form.get("APPID"))) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(form).entrySet()) {
            if (!field.getKey().equals("SIGN")) {
                text.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
        }
        text.append("KEY=").append(dms.getString("appKey"));
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            // "%032X" pads the digest to 32 upper-case hex digits, so leading zero bytes still
            // count.
            return String.format("%032X", new BigInteger(1, md5)).equals(form.get("SIGN"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        Map<String, String> form = new TreeMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are dropped, and a repeated name keeps its last
            // value.
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] reply;
        try {
            reply = handler.handle(form, World.get().getJSONObject("dms")).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            reply = ("{\"result\":\"-1\",\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
