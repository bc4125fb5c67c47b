// Stand-in for the candy/user server behind AuthApi (outside, not available): a small loopback HTTP server.
package candyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import kotlin.io.ByteStreamsKt;

/**
 * Users (sign-up, terms), candy balance, reward history and pack purchase, kept in memory.
 * Every reply is JSON: {"code":0,"data":...} on success, {"code":n,"message":...} on failure
 * (100 bad token, 404 no such user, 114 no history, 402 not enough candies, 409 pack already owned).
 * Nothing here grants candies: a new user starts with 0 and buying a pack takes its price off the balance.
 *
 * Routes: POST /users, GET /users/{uid}, POST /users/{uid}/terms, GET /users/{uid}/reward,
 * GET /users/{uid}/history, POST /users/{uid}/packs. Requests after sign-up carry the user's token in
 * the header X-User-Token.
 */
public class CandyServer {

    private static final class User {
        String uid;
        String token;
        String name;
        String email;
        int gender;
        int year;
        int reward;
        boolean terms;
        final JSONArray filters = new JSONArray();
        final Map<String, JSONObject> history = new LinkedHashMap<>();

        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            json.put("uid", uid);
            json.put("token", token);
            json.put("name", name);
            json.put("email", email);
            json.put("gender", gender);
            json.put("year", year);
            json.put("reward", reward);
            json.put("terms", terms);
            json.put("filters", filters);
            return json;
        }

        boolean owns(int packId) throws Exception {
            for (int i = 0; i < filters.length(); i++) {
                if (filters.getJSONObject(i).getInt("key") == packId) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<Integer, Integer> packPrices = new HashMap<>();
    private HttpServer server;

    /**
     * packPrices: pack id to price in candies, as the store lists them (store_item.json "filterPackId"/"price").
     */
    public CandyServer(Map<Integer, Integer> packPrices) {
        this.packPrices.putAll(packPrices);
    }

    /** Prices read from a store_item.json text. */
    public static Map<Integer, Integer> pricesFromStoreItems(String storeItemJson) throws Exception {
        Map<Integer, Integer> prices = new HashMap<>();
        JSONArray items = new JSONObject(storeItemJson).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            prices.put(item.getInt("filterPackId"), item.getInt("price"));
        }
        return prices;
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one); returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users", this::handle);
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * TEST HOOK (a Java call for tests only, no HTTP route, so the app cannot reach it): records a
     * finished campaign for a signed-up user, one history row that adds its reward to the balance.
     */
    public synchronized void testCompleteCampaign(String uid, String key, String title, int reward, long lastTime) throws Exception {
        User user = users.get(uid);
        user.history.put(key, new JSONObject().put("title", title).put("reward", reward).put("lastTime", lastTime));
        user.reward += reward;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            reply = route(exchange);
        } catch (Exception e) {
            status = 500;
            reply = error(500, String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] parts = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        JSONObject body = "POST".equals(method) ? new JSONObject(readBody(exchange.getRequestBody())) : new JSONObject();

        if (parts.length == 1 && "POST".equals(method)) {
            return signUp(body);
        }
        if (parts.length < 2) {
            return error(404, "no such route");
        }
        User user = users.get(parts[1]);
        if (user == null) {
            return error(404, "no such user");
        }
        String token = exchange.getRequestHeaders().getFirst("X-User-Token");
        if (user.token != null && !user.token.equals(token)) {
            return error(100, "bad token");
        }
        if (parts.length == 2 && "GET".equals(method)) {
            return ok(user.toJson());
        }
        String what = parts.length > 2 ? parts[2] : "";
        if ("terms".equals(what) && "POST".equals(method)) {
            user.terms = body.optBoolean("terms", false);
            return ok(new JSONObject().put("terms", user.terms));
        }
        if ("reward".equals(what) && "GET".equals(method)) {
            return ok(new JSONObject().put("rewards", user.reward));
        }
        if ("history".equals(what) && "GET".equals(method)) {
            if (user.history.isEmpty()) {
                return error(114, "no history");
            }
            JSONObject history = new JSONObject();
            for (Map.Entry<String, JSONObject> entry : user.history.entrySet()) {
                history.put(entry.getKey(), entry.getValue());
            }
            return ok(history);
        }
        if ("packs".equals(what) && "POST".equals(method)) {
            return buy(user, body.getInt("packId"));
        }
        return error(404, "no such route");
    }

    private JSONObject signUp(JSONObject body) throws Exception {
        String uid = body.getString("uid");
        User user = users.get(uid);
        if (user == null) {
            user = new User();
            user.uid = uid;
            users.put(uid, user);
        } else if (user.token != null && !user.token.equals(body.optString("token", null))) {
            return error(100, "bad token");
        }
        user.token = body.optString("token", user.token);
        user.name = body.optString("name", user.name == null ? "" : user.name);
        user.email = body.optString("email", user.email == null ? "" : user.email);
        user.gender = body.optInt("gender", user.gender);
        user.year = body.optInt("year", user.year);
        return ok(user.toJson());
    }

    private JSONObject buy(User user, int packId) throws Exception {
        Integer price = packPrices.get(packId);
        if (price == null) {
            return error(404, "no such pack");
        }
        if (user.owns(packId)) {
            return error(409, "pack already owned");
        }
        if (user.reward < price) {
            return error(402, "not enough candies");
        }
        user.reward -= price;
        user.filters.put(new JSONObject().put("key", packId));
        return ok(new JSONObject().put("rewards", user.reward).put("filters", user.filters));
    }

    private static String readBody(InputStream in) throws IOException {
        String text = new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8);
        return text.isEmpty() ? "{}" : text;
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Runs the server from the command line: CandyServer [port] [store_item.json path]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Map<Integer, Integer> prices = new HashMap<>();
        if (args.length > 1) {
            prices = pricesFromStoreItems(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        System.out.println("candy server at " + new CandyServer(prices).start(port));
    }
}
