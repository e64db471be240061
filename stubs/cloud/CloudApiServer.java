/*
 * Stand-in for the app's cloud API (an outside server), on loopback: pid bindings checked against
 * CgiSigner's rule and kept per uid, a WeChat sign-in (plain: a code signs in once, as WeChat's
 * codes do), and log uploads stored under a folder. It prints a line for each request it handles.
 * Start: java ... cloud.CloudApiServer [port] [folder] (README).
 */
package cloud;

import com.brivarex.android.jdxb.lib.CgiSigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import loopback.JsonReply;

public class CloudApiServer {
    /** Bound pids by uid. */
    public final Map<String, Set<String>> bindings = new ConcurrentHashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Path folder;
    private final HttpServer server;

    public CloudApiServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/device/bind", this::bind);
        server.createContext("/api/user/wxlogin", this::login);
        server.createContext("/api/log/upload", this::uploadLog);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void bind(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String pid = form.getOrDefault("pid", "");
        String t = String.valueOf(CgiSigner.cgiBKDRHash("pid=" + pid));
        String s = String.valueOf(CgiSigner.cgiBKDRHash("pid=" + pid + "&t=" + form.get("t")));
        String uid = form.getOrDefault("uid", "");
        String refused = pid.isEmpty() ? "empty pid"
                : !t.equals(form.get("t")) || !s.equals(form.get("s")) ? "signature does not match" : null;
        if (refused != null) {
            System.out.println("binding refused (uid " + uid + ", pid " + pid + "): " + refused);
            JsonReply.send(exchange, 403, "{\"code\":1,\"msg\":\"" + refused + "\"}");
            return;
        }
        bindings.computeIfAbsent(uid, key -> new LinkedHashSet<>()).add(pid);
        System.out.println("binding kept: uid " + uid + ", pid " + pid);
        JsonReply.send(exchange, 200, "{\"code\":0,\"msg\":\"bound\"}");
    }

    private void login(HttpExchange exchange) throws IOException {
        String code = parse(exchange.getRequestURI().getRawQuery()).getOrDefault("code", "");
        boolean fresh;
        synchronized (usedCodes) {
            // A code stays usable here until its first use, however long ago it was issued, unlike
            // WeChat, whose sign-in codes also lapse when they go unused for five minutes.
            fresh = !code.isEmpty() && usedCodes.add(code);
        }
        if (!fresh) {
            System.out.println("sign-in refused: code \"" + code + "\" is empty or used");
            JsonReply.send(exchange, 200, "{\"code\":40163,\"msg\":\"code been used or empty\",\"data\":{}}");
            return;
        }
        // Every identity field comes from the code's hash alone, so each fresh code yields a new
        // uid, openid and unionid. This is unlike WeChat, where the same user signing in again
        // with a new code gets the same openid and unionid.
        String id = Integer.toHexString(code.hashCode());
        System.out.println("sign-in: code " + code + ", uid u" + id);
        JsonReply.send(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"uid\":\"u" + id + "\",\"openid\":\"o" + id
                + "\",\"name\":\"user " + id + "\",\"avatar\":\"\",\"phone\":\"\",\"owcode\":\"ow" + id
                + "\",\"rkey\":\"rk" + id + "\",\"unionid\":\"un" + id + "\",\"city\":\"\",\"province\":\"\",\"sex\":\"0\"}}");
    }

    private void uploadLog(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String pid = query.getOrDefault("pid", "").replaceAll("[^A-Za-z0-9_-]", "_");
        String name = Paths.get(query.getOrDefault("name", "log.gz")).getFileName().toString();
        Path dir = folder.resolve("logs").resolve(pid.isEmpty() ? "_" : pid);
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), exchange.getRequestBody().readAllBytes());
        System.out.println("log stored: " + dir.resolve(name).toAbsolutePath());
        JsonReply.send(exchange, 200, "{\"code\":0,\"msg\":\"stored\"}");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8600;
        Path folder = Paths.get(args.length > 1 ? args[1] : "cloud-data");
        CloudApiServer server = new CloudApiServer(port, folder);
        System.out.println("cloud API stand-in on http://127.0.0.1:" + server.port() + ", data in " + folder.toAbsolutePath());
    }
}
