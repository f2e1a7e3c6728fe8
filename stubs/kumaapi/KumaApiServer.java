/*
 * Stand-in for the Kuma API server (a game's server, not rebuilt here): a local HTTP server that
 * answers KumaApiHelper's POSTs to Invite/create, Invite/input and Invite/status from what it was
 * sent. One code per user_key; a user may input one code, only another user's existing one, and
 * it counts for that code's owner up to REWARD_LIMIT.
 */
package kumaapi;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KumaApiServer {
    public static final int REWARD_LIMIT = 10;

    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> owners = new HashMap<String, String>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    private final Set<String> inputUsers = new HashSet<String>();

    /** Starts a server with no users on localhost at the given port. */
    public static HttpServer start(int port) throws IOException {
        final KumaApiServer api = new KumaApiServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> api.handle(exchange));
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String user = form.get("user_key");
        Map<String, Object> answer = new HashMap<String, Object>();
        switch (exchange.getRequestURI().getPath()) {
        case "/Invite/create":
            String code = codes.get(user);
            if (code == null) {
                code = String.format("INV%05d", codes.size() + 1);
                codes.put(user, code);
                owners.put(code, user);
            }
            answer.put("status", true);
            answer.put("reward_key", code);
            break;
        case "/Invite/input":
            String owner = owners.get(form.get("reward_key"));
            boolean accepted = owner != null && !owner.equals(user) && !inputUsers.contains(user)
                    && counts.getOrDefault(owner, 0) < REWARD_LIMIT;
            if (accepted) {
                inputUsers.add(user);
                counts.merge(owner, 1, Integer::sum);
            }
            answer.put("status", accepted);
            answer.put("message", accepted ? "" : "invalid invite code");
            break;
        case "/Invite/status":
            answer.put("status", codes.containsKey(user));
            answer.put("reward_count", counts.getOrDefault(user, 0));
            answer.put("reward_limit", REWARD_LIMIT);
            break;
        default:
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] json = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
