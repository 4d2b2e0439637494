// Stand-in for the vendor's API server, which can't be had: a small working server for the app's
// two calls, posted as action=...&arg1=... to /api. "signup" creates a user with a new random
// 32-character name; "login" of a known user answers the VPN server's address, ad settings and ad
// network weights from this server's settings. Run: java apiserver.ApiServer [port] (default 8089);
// -Dapiserver.KEY=VALUE overrides a setting.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    public static final int DEFAULT_PORT = 8089;

    // Keys of the login's "data" object.
    private static final String[] DATA_KEYS = {"connectAdProb", "resumeAdProb", "launchAdProb", "bannerProb",
            "launchIntId", "resumeIntId", "connectIntId", "bannerId", "shareProb", "rateProb"};

    // The server's settings; every value is a string, as the app reads them.
    public static final Properties settings = new Properties();

    static {
        String[][] defaults = {{"ip", "127.0.0.1"}, {"group", "free"}, {"mi", "180"}, {"timeout", "3600"},
                {"connectAdProb", "50"}, {"resumeAdProb", "30"}, {"launchAdProb", "50"}, {"bannerProb", "50"},
                {"launchIntId", "stub-launch"}, {"resumeIntId", "stub-resume"}, {"connectIntId", "stub-connect"},
                {"bannerId", "stub-banner"}, {"shareProb", "5"}, {"rateProb", "5"}, {"ads", "0"}, {"ad0", "1"}};
        for (String[] setting : defaults) {
            settings.setProperty(setting[0], System.getProperty("apiserver." + setting[0], setting[1]));
        }
    }

    private static final Set<String> users = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("API server listening on port " + port);
    }

    // Starts listening on this machine's loopback address.
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", ApiServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        JSONObject answer = new JSONObject();
        JSONObject info = new JSONObject();
        String action = form.getOrDefault("action", "");
        if (action.equals("signup")) {
            String username = newUsername();
            users.add(username);
            answer.put("status", "OK");
            info.put("username", username);
            answer.put("info", info);
        } else if (action.equals("login") && users.contains(form.getOrDefault("arg1", ""))) {
            answer.put("status", "OK");
            for (String key : new String[]{"ip", "group", "mi", "timeout", "ads"}) {
                info.put(key, settings.getProperty(key));
            }
            for (String key : settings.stringPropertyNames()) {
                if (key.matches("ad\\d+")) {
                    info.put(key, settings.getProperty(key));
                }
            }
            JSONObject data = new JSONObject();
            for (String key : DATA_KEYS) {
                data.put(key, settings.getProperty(key));
            }
            info.put("data", data);
            answer.put("info", info);
        } else {
            answer.put("status", action.equals("login") ? "UNKNOWN_USER" : "UNKNOWN_ACTION");
        }

        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // 32 random hexadecimal characters.
    private static String newUsername() {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            name.append(Character.forDigit(random.nextInt(16), 16));
        }
        return name.toString();
    }
}
