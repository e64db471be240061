/*
 * Robolectric shadow that stands in for FileBackup6's natives: the same backup engine as
 * FileBackup5's (BackupEngine), its settings kept process-wide.
 */
package engine;

import com.brivarex.android.jdxb.lib.FileAPI2;
import com.brivarex.backupc.FileBackup6;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FileBackup6.class)
public class ShadowFileBackup6 {

    @Implementation
    public static int SetLocalMachineSerial(String serial) {
        BackupEngine.serial = serial;
        return 0;
    }

    @Implementation
    public static int InitPlugin(boolean scan) {
        if (scan) {
            BackupEngine.scanLocal();
        }
        return 0;
    }

    @Implementation
    public static int AddRemoteServer(String peer, String host, int port) {
        BackupEngine.addServer(peer, host + ":" + port);
        return 0;
    }

    @Implementation
    public static String TestRemoteServer(String peer) {
        FileAPI2 api = BackupEngine.api(peer);
        return String.valueOf(api != null && api.test(null));
    }

    @Implementation
    public static String GetServerRootPath(String peer) {
        FileAPI2 api = BackupEngine.api(peer);
        return api == null ? "" : api.getRootDir(null);
    }

    @Implementation
    public static int SetServerRootPath(String peer, String dir) {
        FileAPI2 api = BackupEngine.api(peer);
        return api != null && api.setRootDir(dir, null) ? 0 : -1;
    }

    @Implementation
    public static String GetMachineDir(String peer) {
        FileAPI2 api = BackupEngine.api(peer);
        return api == null ? "" : api.getFolder(null);
    }

    @Implementation
    public static int SetMachineDir(String peer, String dir) {
        FileAPI2 api = BackupEngine.api(peer);
        return api != null && api.setFolder(dir, null) ? 0 : -1;
    }

    @Implementation
    public static int GetEnableBackup() {
        return BackupEngine.enableBackup;
    }

    @Implementation
    public static int SetEnableBackup(int enable) {
        BackupEngine.enableBackup = enable;
        BackupEngine.wake();
        return 0;
    }

    @Implementation
    public static int GetEnableWifiOnly() {
        return BackupEngine.wifiOnly;
    }

    @Implementation
    public static int SetEnableWifiOnly(int wifiOnly) {
        BackupEngine.wifiOnly = wifiOnly;
        BackupEngine.wake();
        return 0;
    }

    @Implementation
    public static int OnNetworkChanged(int type) {
        BackupEngine.onNetworkChanged(type);
        return 0;
    }

    @Implementation
    public static int GetMaxConcurrent() {
        return BackupEngine.maxConcurrent;
    }

    @Implementation
    public static int SetMaxConcurrent(int concurrent) {
        BackupEngine.maxConcurrent = concurrent;
        return 0;
    }

    @Implementation
    public static int SetRateLimit(long rate) {
        BackupEngine.rateLimit = rate;
        return 0;
    }

    @Implementation
    public static long GetStartDate() {
        return BackupEngine.startDate;
    }

    @Implementation
    public static int SetStartDate(long date) {
        BackupEngine.startDate = date;
        return 0;
    }

    /** A JSON array of paths, or one path. */
    @Implementation
    public static int ScanRecordAdd(String items) {
        try {
            JSONArray paths = items.trim().startsWith("[") ? new JSONArray(items) : new JSONArray().put(items);
            for (int i = 0; i < paths.length(); i++) {
                BackupEngine.scanRecords.add(paths.getString(i));
            }
            return 0;
        } catch (JSONException e) {
            return -1;
        }
    }

    @Implementation
    public static int ScanRecordClear() {
        BackupEngine.scanRecords.clear();
        return 0;
    }

    @Implementation
    public static String GetPendingFiles(String peer, int max) {
        return BackupEngine.pendingFiles(peer, max);
    }

    @Implementation
    public static int StartUpload(String peer, int type, boolean force) {
        return BackupEngine.startUpload(peer, force);
    }

    @Implementation
    public static String UploadonProgressStatus(String peer, int status) {
        BackupEngine.Run run = BackupEngine.run;
        return run == null ? "{\"state\":\"idle\"}" : run.status();
    }

    @Implementation
    public static long GetUploadSpeed(String peer) {
        BackupEngine.Run run = BackupEngine.run;
        return run == null ? 0 : run.speed;
    }

    @Implementation
    public static int PauseUpload(String peer) {
        return act(peer, 1);
    }

    @Implementation
    public static int ResumeUpload(String peer) {
        return act(peer, 0);
    }

    @Implementation
    public static int CancelUpload(String peer) {
        return act(peer, -1);
    }

    /** Pauses (1), resumes (0) or cancels (-1) the running upload. */
    private static int act(String peer, int what) {
        BackupEngine.Run run = BackupEngine.run;
        if (run == null || run.ended()) {
            return -3;
        }
        if (what < 0) {
            run.cancel();
        } else {
            run.paused = what == 1;
            run.wake();
        }
        return 0;
    }

    @Implementation
    public static String DiscoverBackupRecord(String peer) {
        return BackupEngine.discoverRecords(peer);
    }

    @Implementation
    public static String GetFileStatusList(String peer) {
        return BackupEngine.fileStatusList(peer);
    }

    @Implementation
    public static int CleanBackupRecord(String peer) {
        BackupEngine.forgetRecords(peer);
        return 0;
    }
}
