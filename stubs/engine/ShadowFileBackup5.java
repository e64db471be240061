/*
 * Robolectric shadow that stands in for FileBackup5's natives (the backup engine, libbackupc):
 * each native hands on to BackupEngine, and upload reports through FileBackup5's on* methods as
 * the engine's callbacks do.
 */
package engine;

import com.brivarex.android.jdxb.lib.AlbumSet;
import com.brivarex.android.jdxb.lib.FileAPI2;
import com.brivarex.backupc.FileBackup5;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FileBackup5.class)
public class ShadowFileBackup5 {
    @RealObject
    private FileBackup5 real;

    @Implementation
    public void setLocalMachineSerial(String serial) {
        BackupEngine.serial = serial;
    }

    @Implementation
    public String getLocalRootPath() {
        return BackupEngine.localRoot;
    }

    @Implementation
    public void setLocalRootPath(String path) {
        BackupEngine.localRoot = path;
    }

    @Implementation
    public boolean setRemoteServer(String peer, int type, String addr) {
        BackupEngine.addServer(peer, addr);
        return true;
    }

    @Implementation
    public boolean testRemoteServer(String peer) {
        FileAPI2 api = BackupEngine.api(peer);
        return api != null && api.test(null);
    }

    @Implementation
    public int getRemoteVersion(String peer) {
        FileAPI2 api = BackupEngine.api(peer);
        return api != null && api.test(null) ? api.apiVersion : -1;
    }

    @Implementation
    public String getRemoteRootPath(String peer) {
        FileAPI2 api = BackupEngine.api(peer);
        return api == null ? null : api.getRootDir(null);
    }

    @Implementation
    public String getRemoteMachinePath(String peer) {
        FileAPI2 api = BackupEngine.api(peer);
        return api == null ? null : api.getFolder(null);
    }

    @Implementation
    public boolean setRemoteRootPath(String peer, String dir, boolean reset, boolean online) {
        FileAPI2 api = BackupEngine.api(peer);
        return api != null && api.setRootDir(dir, null);
    }

    @Implementation
    public boolean setRemoteMachinePath(String peer, String dir, boolean reset, boolean online) {
        FileAPI2 api = BackupEngine.api(peer);
        return api != null && api.setFolder(dir, null);
    }

    @Implementation
    protected boolean loadFiles(String peer, int type, boolean background, String[] roots) {
        BackupEngine.loaded.put(peer + "/" + type, BackupEngine.load(roots, type));
        return true;
    }

    @Implementation
    public String getStats(String peer, int type, String[] days) {
        return BackupEngine.stats(peer, BackupEngine.loaded.getOrDefault(peer + "/" + type, new AlbumSet()));
    }

    /** Uploads the albums given (all when none) of the loaded type that the server lacks. */
    @Implementation
    protected boolean upload(String peer, int type, String[] albums) {
        FileAPI2 api = BackupEngine.api(peer);
        if (api == null) {
            real.onError("{\"code\":-1,\"msg\":\"no server for " + peer + "\"}");
            return false;
        }
        AlbumSet local = BackupEngine.loaded.getOrDefault(peer + "/" + type, new AlbumSet());
        AlbumSet pending = api.filter(local, null);
        String[] keys = albums != null ? albums : pending.get().keySet().toArray(new String[0]);
        int total = count(pending, keys);
        if (!real.onStart("{\"total\":" + total + "}")) {
            return false;
        }
        api.upload(pending, keys, task -> {
            if (!real.onProgress(task.toString())) {
                api.stop = 1;
            }
        });
        int left = count(api.filter(local, null), keys);
        String end = "{\"code\":" + (left == 0 ? 0 : 1) + ",\"total\":" + total + ",\"uploaded\":" + (total - left) + "}";
        return left == 0 || api.stop != 0 ? real.onStop(end) : real.onError(end);
    }

    /** How many photos the set holds in those albums. */
    private static int count(AlbumSet set, String[] albums) {
        int count = 0;
        for (String album : albums) {
            count += set.get(album) == null ? 0 : set.get(album).size();
        }
        return count;
    }

    @Implementation
    protected boolean cancel(String peer) {
        FileAPI2 api = BackupEngine.api(peer);
        if (api != null) {
            api.stop = 1;
        }
        return true;
    }
}
