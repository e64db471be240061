/*
 * Stand-in for the native tun/P2P engine (libonewu_android_tun, libonewu_android_glch), a device
 * that is not rebuilt. It keeps what NodeBabyLinkService hands it, answers the Route* calls in the
 * JSON form NodeBabyLinkService.RouteResponse and GetAllRouteResponse read, from the routes it
 * holds, and serves the engine's local API (req.LocalReq) on loopback.
 */
package engine;

import com.brivarex.android.jdxb.req.LocalReq;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import loopback.JsonReply;

public final class TunEngine {
    public static String workDir;
    public static String peerId;
    public static String version;
    public static String deviceName;
    public static String mac;
    public static String ip;
    public static int tunFd = -1;
    public static int networkChanges;
    public static final List<JSONObject> routes = new ArrayList<>();
    public static final List<JSONObject> mappings = new ArrayList<>();
    private static HttpServer localApi;

    private TunEngine() {
    }

    public static synchronized void reset() {
        workDir = peerId = version = deviceName = mac = ip = null;
        tunFd = -1;
        networkChanges = 0;
        routes.clear();
        mappings.clear();
        if (localApi != null) {
            localApi.stop(0);
            localApi = null;
        }
    }

    public static synchronized void setWorkDir(String dir) {
        workDir = dir;
        startLocalApi();
    }

    public static synchronized String routeAdd(String json) {
        try {
            JSONObject route = new JSONObject(json);
            String map = route.optString("map");
            int prefix = route.optInt("prefix", -1);
            if (!isIPv4(map)) {
                return answer(1, "invalid map address: " + map);
            }
            if (prefix < 0 || prefix > 32) {
                return answer(2, "invalid prefix: " + prefix);
            }
            routes.add(route);
            return answer(0, "ok");
        } catch (JSONException e) {
            return answer(3, "invalid route: " + e.getMessage());
        }
    }

    public static synchronized String routeDelAll() {
        routes.clear();
        return answer(0, "ok");
    }

    public static synchronized String routeGetAll() {
        try {
            JSONArray states = new JSONArray();
            for (JSONObject route : routes) {
                states.put(new JSONObject(route.toString()).put("state", tunFd >= 0 ? 1 : 0));
            }
            return new JSONObject(answer(0, "ok")).put("states", states).toString();
        } catch (JSONException e) {
            return answer(3, e.getMessage());
        }
    }

    static boolean isIPv4(String text) {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private static String answer(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The local API: GET /api/version, POST /api/mapping. */
    private static void startLocalApi() {
        if (localApi != null) {
            return;
        }
        try {
            URI base = URI.create(LocalReq.base());
            localApi = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        } catch (IOException e) {
            System.err.println("TunEngine: local api not started: " + e.getMessage());
            return;
        }
        localApi.createContext("/api/version", exchange ->
                JsonReply.send(exchange, 200, "{\"code\":0,\"version\":\"" + version + "\"}"));
        localApi.createContext("/api/mapping", TunEngine::addMapping);
        localApi.start();
    }

    private static void addMapping(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject mapping = new JSONObject(body);
            String problem = null;
            if (mapping.optString("pid").isEmpty()) {
                problem = "no pid";
            } else if (!isIPv4(mapping.optString("ip"))) {
                problem = "invalid ip";
            } else if (!inPortRange(mapping.optInt("port")) || !inPortRange(mapping.optInt("listenPort"))) {
                problem = "port out of range";
            }
            if (problem != null) {
                JsonReply.send(exchange, 400, answer(1, problem));
                return;
            }
            synchronized (TunEngine.class) {
                mappings.add(mapping);
            }
            JsonReply.send(exchange, 200, new JSONObject(answer(0, "ok")).put("mapping", mapping).toString());
        } catch (JSONException e) {
            JsonReply.send(exchange, 400, answer(1, "invalid mapping"));
        }
    }

    private static boolean inPortRange(int port) {
        return port > 0 && port <= 65535;
    }
}
