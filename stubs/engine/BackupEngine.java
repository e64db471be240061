/*
 * Stand-in for the native backup engine (libbackupc) behind backupc.FileBackup5 and FileBackup6,
 * two faces of one engine: a server registered through either is known to both under its peer id.
 * It does the work by handing on to the project's own backup client, lib.FileAPI2, against the
 * device backup server. Results: 0 done, -1 no server for the peer or backup off, -2 a run is
 * already going, -3 no run to act on.
 */
package engine;

import com.brivarex.android.jdxb.lib.AlbumInfo;
import com.brivarex.android.jdxb.lib.AlbumSet;
import com.brivarex.android.jdxb.lib.FileAPI;
import com.brivarex.android.jdxb.lib.FileAPI2;
import com.brivarex.android.jdxb.lib.HttpAPI;
import com.brivarex.android.jdxb.lib.IReporter;
import com.brivarex.android.jdxb.lib.PhotoInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackupEngine {
    private static final int NETWORK_WIFI = 2;
    static String serial = "";
    static String localRoot = "";
    /** Server address of each peer. */
    static final Map<String, String> servers = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, FileAPI2> apis = Collections.synchronizedMap(new HashMap<>());
    /** Albums loaded by FileBackup5.loadFiles, by peer and type. */
    static final Map<String, AlbumSet> loaded = Collections.synchronizedMap(new HashMap<>());
    /** Files added by FileBackup6.ScanRecordAdd. */
    static final Set<String> scanRecords = Collections.synchronizedSet(new LinkedHashSet<>());
    static volatile int enableBackup = 1;
    static volatile int wifiOnly;
    static volatile int maxConcurrent = 3;
    static volatile int network = NETWORK_WIFI;
    /** Seconds since the epoch, as the Dart side gives it. */
    static volatile long startDate;
    static volatile long rateLimit;
    static volatile Run run;

    private BackupEngine() {
    }

    public static synchronized void reset() {
        if (run != null) {
            run.cancel();
        }
        serial = localRoot = "";
        servers.clear();
        apis.clear();
        loaded.clear();
        scanRecords.clear();
        enableBackup = 1;
        wifiOnly = 0;
        maxConcurrent = 3;
        network = NETWORK_WIFI;
        startDate = rateLimit = 0;
        run = null;
    }

    /** host, host:port or a URL; port 6361 when none. */
    static void addServer(String peer, String address) {
        String hostPort = address.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/.*$", "");
        servers.put(peer, "http://" + (hostPort.contains(":") ? hostPort : hostPort + ":6361"));
        apis.remove(peer);
    }

    /** The backup client for the peer's server, or null when none is known. */
    static FileAPI2 api(String peer) {
        synchronized (apis) {
            String url = servers.get(peer);
            if (url == null) {
                return null;
            }
            return apis.computeIfAbsent(peer, p -> {
                FileAPI2 api = new FileAPI2(url, p, serial, RuntimeEnvironment.getApplication());
                api.test(null);
                return api;
            });
        }
    }

    static void forgetRecords(String peer) {
        apis.remove(peer);
        new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), peer + ".records.v3.cache").delete();
    }

    static boolean isVideo(String name) {
        return name.toLowerCase().matches(".*\\.(mp4|mov|3gp|mkv|avi|webm)$");
    }

    static boolean isImage(String name) {
        return name.toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|heic|bmp)$");
    }

    /** Files under the roots, of FileBackup5's type (photo, video, or any), as albums. */
    static AlbumSet load(String[] roots, int type) {
        List<File> files = new ArrayList<>();
        for (String root : roots) {
            collect(new File(root), type, files);
        }
        return albums(files);
    }

    private static void collect(File dir, int type, List<File> files) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                collect(child, type, files);
            } else if (type == 2 ? isImage(child.getName()) : type != 3 || isVideo(child.getName())) {
                files.add(child);
            }
        }
    }

    /** Adds the pictures and videos under the local root's Pictures and DCIM to the files to back up. */
    static void scanLocal() {
        List<File> files = new ArrayList<>();
        for (String dir : new String[]{"Pictures", "DCIM"}) {
            collect(new File(localRoot, dir), 2, files);
            collect(new File(localRoot, dir), 3, files);
        }
        for (File file : files) {
            scanRecords.add(file.getAbsolutePath());
        }
    }

    /** Albums are the files' folders, by name, newest file first. */
    static AlbumSet albums(List<File> files) {
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        AlbumSet set = new AlbumSet();
        for (File file : files) {
            File dir = file.getParentFile();
            AlbumInfo album = set.get(dir.getName());
            if (album == null) {
                album = new AlbumInfo();
                album.setRootPath(dir.getParent());
                album.setSubPath(dir.getName());
                album.setName(dir.getName());
                album.setTime(file.lastModified());
                set.add(dir.getName(), album);
            }
            PhotoInfo photo = new PhotoInfo();
            photo.setFullPath(file.getAbsolutePath());
            photo.setSubPath(dir.getName());
            photo.setName(file.getName());
            photo.setSize(file.length());
            photo.setTime(file.lastModified());
            photo.setMediaType(isVideo(file.getName()) ? PhotoInfo.VIDEO_TYPE : PhotoInfo.IMAGE_TYPE);
            album.add(photo);
        }
        return set;
    }

    /** The photos of the set, newest first. */
    static List<PhotoInfo> photos(AlbumSet set) {
        List<PhotoInfo> photos = new ArrayList<>();
        for (AlbumInfo album : set.get().values()) {
            photos.addAll(album.get());
        }
        photos.sort((a, b) -> Long.compare(b.getTime(), a.getTime()));
        return photos;
    }

    /** The added files from the start date on that the server does not hold yet, newest first. */
    static List<PhotoInfo> pending(FileAPI2 api) {
        List<File> files = new ArrayList<>();
        synchronized (scanRecords) {
            for (String path : scanRecords) {
                File file = new File(path);
                if (file.isFile() && file.lastModified() / 1000 >= startDate) {
                    files.add(file);
                }
            }
        }
        return photos(unsent(api, albums(files)));
    }

    /** The set less what the server holds (all of it when no server is known). */
    static AlbumSet unsent(FileAPI2 api, AlbumSet set) {
        return api == null ? set : api.filter(set, null);
    }

    static String pendingFiles(String peer, int max) {
        JSONArray list = new JSONArray();
        for (PhotoInfo photo : pending(api(peer))) {
            if (max > 0 && list.length() >= max) {
                break;
            }
            list.put(photo.getFullPath());
        }
        return list.toString();
    }

    static String fileStatusList(String peer) {
        FileAPI2 api = api(peer);
        Set<String> unsent = new HashSet<>();
        List<File> files = new ArrayList<>();
        for (String path : new ArrayList<>(scanRecords)) {
            files.add(new File(path));
        }
        for (PhotoInfo photo : photos(unsent(api, albums(files)))) {
            unsent.add(photo.getFullPath());
        }
        JSONArray list = new JSONArray();
        for (File file : files) {
            list.put(new JSONObject(Map.of("path", file.getAbsolutePath(), "status", unsent.contains(file.getAbsolutePath()) ? 0 : 1)));
        }
        return list.toString();
    }

    static String discoverRecords(String peer) {
        FileAPI2 api = api(peer);
        if (api == null) {
            return "{}";
        }
        return HttpAPI.get(api.host + (api.apiVersion == 3 ? "/api/v3/records" : "/api/v2/records"), api.getHttpHeaders(), null, null);
    }

    /** Album stats in the shape FileAPI.getJsData gives, against the peer's server when known. */
    static String stats(String peer, AlbumSet local) {
        FileAPI2 api = api(peer);
        FileAPI client = api != null ? api : new FileAPI(null, serial, peer, RuntimeEnvironment.getApplication());
        return client.getJsData(local, unsent(api, local));
    }

    static synchronized int startUpload(String peer, boolean force) {
        FileAPI2 api = api(peer);
        if (api == null || enableBackup == 0) {
            return -1;
        }
        if (run != null && !run.ended()) {
            return -2;
        }
        run = new Run(api, force);
        new Thread(run).start();
        return 0;
    }

    static synchronized void onNetworkChanged(int type) {
        network = type;
        wake();
    }

    /** Lets the run see a changed setting: held back, or going on. */
    static synchronized void wake() {
        if (run != null) {
            run.wake();
        }
    }

    /** One V2 upload: batches of at most maxConcurrent files, newest first, until none is pending. */
    static final class Run implements Runnable, IReporter {
        final FileAPI2 api;
        final boolean force;
        volatile String state = "running";
        volatile boolean paused;
        volatile boolean cancelled;
        volatile long speed;
        volatile String file = "";
        int total = -1;
        int left;
        long bytes;
        private long windowStart;
        private long windowBytes;

        Run(FileAPI2 api, boolean force) {
            this.api = api;
            this.force = force;
        }

        boolean ended() {
            return state.equals("done") || state.equals("cancelled") || state.equals("failed");
        }

        /** Paused by the user, by backup turned off, or by wifi-only on another network. */
        boolean held() {
            return paused || enableBackup == 0 || (wifiOnly != 0 && network != NETWORK_WIFI && !force);
        }

        synchronized void wake() {
            if (held() || cancelled) {
                api.stop = 1;
            }
            notifyAll();
        }

        void cancel() {
            cancelled = true;
            wake();
        }

        @Override
        public void run() {
            while (!cancelled) {
                synchronized (this) {
                    if (held()) {
                        state = "paused";
                        speed = 0;
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                    state = "running";
                }
                List<PhotoInfo> pending = pending(api);
                total = total < 0 ? pending.size() : total;
                left = pending.size();
                if (pending.isEmpty()) {
                    break;
                }
                // Records are time ranges, so files of one time go up in the same batch.
                int end = Math.min(Math.max(maxConcurrent, 1), pending.size());
                while (end < pending.size() && pending.get(end).getTime() == pending.get(end - 1).getTime()) {
                    end++;
                }
                List<File> batch = new ArrayList<>();
                for (PhotoInfo photo : pending.subList(0, end)) {
                    batch.add(new File(photo.getFullPath()));
                }
                AlbumSet set = albums(batch);
                synchronized (this) {
                    windowStart = System.currentTimeMillis();
                    windowBytes = 0;
                }
                api.upload(set, set.get().keySet().toArray(new String[0]), this);
                int unsent = pending(api).size();
                if (!held() && !cancelled && unsent >= left) {
                    state = "failed";
                    speed = 0;
                    return;
                }
                left = unsent;
            }
            speed = 0;
            state = cancelled ? "cancelled" : "done";
        }

        /** Keeps the bytes sent per second within the rate limit by holding the sending thread. */
        @Override
        public void progress(JSONObject task) {
            long sent = task.optLong("size");
            long wait;
            synchronized (this) {
                bytes += sent;
                windowBytes += sent;
                speed = task.optLong("speed");
                file = task.optString("file");
                if (held() || cancelled) {
                    api.stop = 1;
                }
                wait = rateLimit > 0 ? windowStart + windowBytes * 1000 / rateLimit - System.currentTimeMillis() : 0;
            }
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        synchronized String status() {
            try {
                return new JSONObject().put("state", state).put("total", Math.max(total, 0))
                        .put("uploaded", Math.max(total - left, 0)).put("bytes", bytes)
                        .put("speed", speed).put("file", file).toString();
            } catch (JSONException e) {
                return "{}";
            }
        }
    }
}
