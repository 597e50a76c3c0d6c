/*
 * Query string and form body are merged into one parameter map, the access token is checked, and
 * the answer is built under the instance lock because posts is both read and appended. An answer
 * holding an error is sent with 400, and a thrown exception gives 500 with an empty object.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the Facebook Graph API server, which can't be reached here: serves one user from a
 * data file on 127.0.0.1 (a free port). It answers /me, /me/friends, /me/home (newest first,
 * honouring limit and since) and a POST to /me/feed, which adds the user's post. A
 * request with another access token gets an OAuthException.
 */
public class GraphApiServer {

    public final JSONObject user;
    public final JSONArray friends;
    public final JSONArray posts;
    private final HttpServer mServer;
    private final SimpleDateFormat mFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    public GraphApiServer(JSONObject data) throws IOException, JSONException {
        user = data.getJSONObject("user");
        friends = data.getJSONArray("friends");
        posts = data.getJSONArray("posts");
        mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                params.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), params);
            }
            if (answer.has("error")) {
                code = 400;
            }
        } catch (Exception e) {
            code = 500;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, Map<String, String> params) throws Exception {
        if (!user.getString("token").equals(params.get("access_token"))) {
            return error("OAuthException", "Invalid OAuth access token.");
        }
        switch (path) {
            case "/me":
                return new JSONObject().put("id", user.get("id")).put("name", user.get("name"));
            case "/me/friends":
                return new JSONObject().put("data", friends);
            case "/me/home":
                int limit = Integer.parseInt(params.getOrDefault("limit", "25"));
                long since = Long.parseLong(params.getOrDefault("since", "0")) * 1000;
                List<JSONObject> newestFirst = new ArrayList<JSONObject>();
                for (int i = 0; i < posts.length(); i++) {
                    newestFirst.add(posts.getJSONObject(i));
                }
                newestFirst.sort(Comparator.comparing(
                        (JSONObject post) -> post.optString("created_time")).reversed());
                JSONArray feed = new JSONArray();
                for (JSONObject post : newestFirst) {
                    if (feed.length() < limit
                            && mFormat.parse(post.getString("created_time")).getTime() >= since) {
                        feed.put(post);
                    }
                }
                // Only data is returned, without the paging object the Graph API adds to feed
                // answers.
                return new JSONObject().put("data", feed);
            // The request method is never checked, so a GET to /me/feed with a message also posts,
            // unlike the Graph API, where GET /me/feed reads the user's feed.
            case "/me/feed":
                if (params.containsKey("message")) {
                    String id = user.getString("id") + "_" + (posts.length() + 1);
                    JSONObject post = new JSONObject().put("id", id)
                            .put("from", new JSONObject().put("id", user.get("id"))
                                    .put("name", user.get("name")))
                            .put("message", params.get("message"))
                            .put("created_time", mFormat.format(new Date()));
                    posts.put(post);
                    return new JSONObject().put("id", id);
                }
                return error("GraphMethodException", "No message");
            default:
                return error("GraphMethodException", "Unknown path " + path);
        }
    }

    private static JSONObject error(String type, String message) throws JSONException {
        return new JSONObject().put("error",
                new JSONObject().put("type", type).put("message", message));
    }
}
