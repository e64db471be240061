/*
 * Stand-in for the device that photos are backed up to (an outside server), on loopback. It serves
 * what lib.FileAPI, lib.FileAPI2 and lib.PhotoAPI call: /api/v1/test, /api/v1/mark, /api/v1/upload/SUB/NAME
 * and /api/v1/record (V1: marked albums and the files in their folders), /api/v3/mach (this machine's folder),
 * /api/v4/dir/root (the root folder), /api/v2|v3/upload (each segment lands at its Range offset;
 * a file is renamed into place, with its F-UpdateTime, once all its bytes are in) and
 * /api/v2|v3/records (the format documented above FileAPI2.BackupRecord, from what it has stored).
 * Files land under FOLDER/ROOT/MACHINE-DIR/ALBUM/NAME.
 * Start: java ... backup.BackupServer [port] [folder] (README).
 */
package backup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import loopback.JsonReply;

public class BackupServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Path folder;
    private final HttpServer server;
    private volatile String root = "backup";
    /** Folder of each machine (F-MachineId), set through /api/v3/mach. */
    private final Map<String, String> machineDirs = new ConcurrentHashMap<>();
    /** Files still missing bytes: their ranges received (start -> end), size and time. */
    private final Map<File, Partial> partials = new ConcurrentHashMap<>();
    /** Albums marked through /api/v1/mark. */
    private final List<ObjectNode> marks = new CopyOnWriteArrayList<>();

    private static final class Partial {
        final TreeMap<Long, Long> ranges = new TreeMap<>();
        long size;
        long time;

        /** Bytes received from 0 without a gap. */
        long offset() {
            long end = 0;
            for (Map.Entry<Long, Long> range : ranges.entrySet()) {
                if (range.getKey() > end) {
                    break;
                }
                end = Math.max(end, range.getValue());
            }
            return end;
        }
    }

    public BackupServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/v1/test", exchange -> reply(exchange, "{\"code\":0,\"version\":3}"));
        server.createContext("/api/v1/mark", this::mark);
        server.createContext("/api/v1/upload/", this::uploadWhole);
        server.createContext("/api/v1/record", this::marked);
        server.createContext("/api/v3/mach", this::machine);
        server.createContext("/api/v4/dir/root", this::rootDir);
        server.createContext("/api/v2/upload", this::upload);
        server.createContext("/api/v3/upload", this::upload);
        server.createContext("/api/v2/records", exchange -> records(exchange, 2));
        server.createContext("/api/v3/records", exchange -> records(exchange, 3));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Where this machine's files land. */
    public Path machineFolder(String machineId) {
        return rootFolder().resolve(machineDir(machineId));
    }

    private Path rootFolder() {
        return folder.resolve(root.replaceFirst("^/+", ""));
    }

    private String machineDir(String machineId) {
        return machineDirs.getOrDefault(machineId, machineId);
    }

    /** V1: an album about to be uploaded (root, sub, album, time). */
    private void mark(HttpExchange exchange) throws IOException {
        marks.add((ObjectNode) body(exchange));
        reply(exchange, "{\"code\":0}");
    }

    /** V1: a whole file, under ROOT/SUB/NAME. */
    private void uploadWhole(HttpExchange exchange) throws IOException {
        Path target = rootFolder().resolve(exchange.getRequestURI().getPath().substring("/api/v1/upload/".length()));
        Files.createDirectories(target.getParent());
        Files.copy(exchange.getRequestBody(), target, StandardCopyOption.REPLACE_EXISTING);
        reply(exchange, "{\"code\":0}");
    }

    /** V1: the marked albums with the files their folders hold. */
    private void marked(HttpExchange exchange) throws IOException {
        ObjectNode answer = JSON.createObjectNode().put("code", 0).put("root", root);
        ArrayNode records = answer.putArray("records");
        for (ObjectNode mark : marks) {
            ObjectNode record = records.addObject().setAll(mark);
            ArrayNode files = record.putArray("files");
            File[] stored = rootFolder().resolve(mark.path("sub").asText()).toFile().listFiles(File::isFile);
            for (File file : stored == null ? new File[0] : stored) {
                files.addObject().put("name", file.getName()).put("size", file.length());
            }
        }
        reply(exchange, answer.toString());
    }

    private void machine(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestHeaders().getFirst("F-MachineId");
        if ("POST".equals(exchange.getRequestMethod())) {
            machineDirs.put(id, body(exchange).path("dir").asText());
            reply(exchange, "{\"code\":0}");
            return;
        }
        reply(exchange, JSON.createObjectNode().put("code", 0).put("dir", machineDir(id)).toString());
    }

    private void rootDir(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            root = body(exchange).path("data").path("dir").asText();
            reply(exchange, "{\"code\":0}");
            return;
        }
        ObjectNode answer = JSON.createObjectNode().put("code", 0);
        answer.putObject("data").put("dir", root);
        reply(exchange, answer.toString());
    }

    private void upload(HttpExchange exchange) throws IOException {
        var headers = exchange.getRequestHeaders();
        String name = Paths.get(headers.getFirst("F-OriginalName")).getFileName().toString();
        File dir = machineFolder(headers.getFirst("F-MachineId")).resolve(headers.getFirst("F-AlbumName")).toFile();
        File target = new File(dir, name);
        File part = new File(dir, name + ".part");
        long start = Long.parseLong(headers.getFirst("Range").replaceAll("bytes=(\\d+)-.*", "$1"));
        Files.createDirectories(dir.toPath());
        long end = start;
        try (RandomAccessFile out = new RandomAccessFile(part, "rw"); InputStream in = exchange.getRequestBody()) {
            out.seek(start);
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; end += n) {
                out.write(buffer, 0, n);
            }
        }
        Partial partial = partials.computeIfAbsent(target, file -> new Partial());
        synchronized (partial) {
            partial.size = Long.parseLong(headers.getFirst("F-OriginalSize"));
            partial.time = Long.parseLong(headers.getFirst("F-UpdateTime"));
            partial.ranges.merge(start, end, Math::max);
            if (partial.offset() >= partial.size && partials.remove(target) != null) {
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                target.setLastModified(partial.time);
            }
        }
        reply(exchange, "{\"code\":0}");
    }

    private void records(HttpExchange exchange, int version) throws IOException {
        String id = exchange.getRequestHeaders().getFirst("F-MachineId");
        ObjectNode answer = JSON.createObjectNode().put("c", 0).put("v", version).put("r", root).put("d", machineDir(id));
        ArrayNode albums = answer.putArray("rs");
        File[] dirs = machineFolder(id).toFile().listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            ObjectNode album = JSON.createObjectNode().put("m", id).put("a", dir.getName());
            ArrayNode segments = album.putArray("ss");
            long begin = 0, end = 0;
            for (File file : dir.listFiles()) {
                String name = file.getName();
                if (!name.endsWith(".part")) {
                    begin = begin == 0 ? file.lastModified() : Math.min(begin, file.lastModified());
                    end = Math.max(end, file.lastModified());
                    continue;
                }
                name = name.substring(0, name.length() - ".part".length());
                Partial partial = partials.get(new File(dir, name));
                if (partial != null) {
                    synchronized (partial) {
                        segments.addObject().put("p", "/" + dir.getName() + "/" + name)
                                .put("t", partial.time).put("s", partial.size).put("o", partial.offset());
                    }
                }
            }
            albums.add(album.put("l", dir.lastModified()).put("b", begin).put("e", end));
        }
        reply(exchange, answer.toString());
    }

    private static JsonNode body(HttpExchange exchange) throws IOException {
        return JSON.readTree(exchange.getRequestBody());
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        JsonReply.send(exchange, 200, text);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6361;
        Path folder = Paths.get(args.length > 1 ? args[1] : "backup-data");
        BackupServer server = new BackupServer(port, folder);
        System.out.println("backup device stand-in on http://127.0.0.1:" + server.port() + ", data in " + folder.toAbsolutePath());
    }
}
