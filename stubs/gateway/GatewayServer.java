package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMS gateway's server, which can't be had here: a loopback HTTP server for
 * POST /sync with a bearer token. Its caller queues outgoing messages; each is handed out once to a
 * sync with the phone's switch on. It keeps and prints what each sync reported.
 */
public final class GatewayServer implements AutoCloseable {
    public final List<JSONObject> syncs = new CopyOnWriteArrayList<>();
    private final List<JSONObject> outgoing = new ArrayList<>();
    private final String token;
    private final HttpServer http;

    public GatewayServer(String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/sync", this::sync);
        http.start();
    }

    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public synchronized void queue(long id, String phone, String body) throws Exception {
        outgoing.add(new JSONObject().put("id", id).put("phone", phone).put("body", body));
    }

    private synchronized void sync(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            syncs.add(request);
            System.out.println("server received: " + request);
            JSONArray handed = new JSONArray();
            if (request.getBoolean("phoneSwitchOn")) {
                outgoing.forEach(handed::put);
                outgoing.clear();
            }
            byte[] answer = new JSONObject().put("messages", handed).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
