/*
 * Java front end to the native "backupc" library, which holds the backup settings and does the
 * file work. The constructor writes the app cache path, the storage root and the device name,
 * brand and model into native state. upload stores the caller's callback and raises the uploading
 * flag before calling the native upload. The public on* methods log the task and return the
 * callback's answer ANDed with that flag. The callback must be set by upload before any on* method
 * runs, or those methods throw a NullPointerException.
 */
package com.brivarex.backupc;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileBackup5
{

    public static final String TAG = "FileBackup";

    /**
     * Server type codes, passed as the int type argument to setLocalServer and setRemoteServer.
     */
    public static final int FileDiskServer = 1;
    public static final int FileHttpServer = 0;

    /**
     * File category codes for the int type and filetype parameters of the native calls.
     */
    public static final int FileTypeNone = 0;
    public static final int FileTypeRegular = 1;
    public static final int FileTypePhoto = 2;
    public static final int FileTypeVideo = 3;
    public static final int FileTypeAudio = 4;


    /**
     * Sort order codes. getDiff is the only method shown with an order parameter.
     */
    public static final int FileOrderByName = 0;
    public static final int FileOrderByATime = 1;
    public static final int FileOrderByCTime = 2;
    public static final int FileOrderByMTime = 3;
    public static final int FileOrderByBTime = 4;
    public static final int FileOrderBySize = 5;

    /**
     * Set true by upload and false by stopUpload. While it is false, every on* method returns
     * false whatever the callback returns.
     */
    private boolean uploading = false;
    public ProgressCallback callback;
    public String remote;

    static {
        // Must run before any native method is called, so it sits in the static initializer.
        // Android resolves the name to libbackupc.so.
        System.loadLibrary("backupc");
    }

    public interface ProgressCallback {
        boolean onStart(String task);
        boolean onProgress(String task);
        boolean onError(String task);
        boolean onStop(String task);
    }

    public FileBackup5(Activity activity) {
        super();
        String cachePath="";
        // getExternalCacheDir can return null. The NullPointerException from getAbsolutePath is
        // then caught and cachePath stays empty.
        File path=activity.getApplicationContext().getExternalCacheDir();
        try {
             cachePath=path.getAbsolutePath();
        }catch(Exception e){
            Log.d(TAG,e.toString());
        }
        setLocalAppdataPath(cachePath);
        // This root becomes the base that the four-argument loadFiles builds its default
        // directories from.
        setLocalRootPath(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        setLocalMachineName("Android");
        setLocalMachineBrand(Build.BRAND.toUpperCase());
        setLocalMachineModel(Build.MODEL.toUpperCase());
    }

    public void setLocalPeerId(String peerId)
    {
        // The peer id is stored as the machine serial in upper case, so "ab12" becomes "AB12".
        setLocalMachineSerial(peerId.toUpperCase());
    }

    public boolean onStart(String task) {
        Log.d(TAG, task);
        // A true result needs both the callback to agree and no stopUpload since the last upload.
        // For example, after stopUpload a callback returning true still yields false.
        return callback.onStart(task) && uploading;
    }

    public boolean onProgress(String task) {
        Log.d(TAG, task);
        return callback.onProgress(task) && uploading;
    }

    public boolean onError(String task) {
        Log.d(TAG, task);
        return callback.onError(task) && uploading;
    }

    public boolean onStop(String task) {
        Log.d(TAG, task);
        return callback.onStop(task) && uploading;
    }

    public boolean loadFiles(String task, int type, boolean background) {
        // 默认扫描 Pictures 与 DCIM 目录
        String localRootPath = getLocalRootPath();
        // With root "/storage/emulated/0" this gives "/storage/emulated/0/Pictures" and
        // "/storage/emulated/0/DCIM".
        String[] defaultRoot = {localRootPath + "/Pictures",
                localRootPath + "/DCIM"};
        return loadFiles(task, type, background, defaultRoot);
    }

    public void stopUpload(String task) {
        // The flag is cleared before the native cancel, so callbacks that arrive during
        // cancellation already return false.
        uploading = false;
        cancel(task);
    }

    public boolean upload(String task, int filetype, String[] filelist,
                          ProgressCallback callback) {
        // The callback and flag are set before the native upload starts, so progress callbacks
        // made during the upload see both.
        this.callback = callback;
        uploading = true;
        return upload(task, filetype, filelist);
    }

    public native String getLocalMachineBrand();

    public native void setLocalMachineBrand(String brand);

    public native String getLocalMachineModel();

    public native void setLocalMachineModel(String model);

    public native String getLocalMachineName();

    public native void setLocalMachineName(String brand);

    public native String getLocalMachineSerial();

    public native void setLocalMachineSerial(String brand);

    public native String getLocalMachinePath();

    public native void setLocalMachinePath(String brand);

    public native String getLocalAppdataPath();

    public native void setLocalAppdataPath(String brand);

    public native String getLocalRootPath();

    public native void setLocalRootPath(String brand);

    public native String getRemoteRootPath(String brand);

    public native String getRemoteMachinePath(String brand);

    public native int getRemoteVersion(String brand);

    public native boolean setLocalServer(int type, String addr);

    // 业务函数，对每个服务器配置
    public native boolean setRemoteServer(String brand, int type,
                                          String addr);

    public native boolean testRemoteServer(String brand);

    native public boolean setRemoteRootPath(String brand, String addr,
                                            boolean reset, boolean online);

    public native boolean setRemoteMachinePath(String brand, String addr,
                                               boolean reset, boolean online);

    /**
     * Private. Callers reach it through the three-argument overload.
     */
    native private boolean loadFiles(String task, int type,
                                     boolean background, String[] filelist);

    native private boolean clearFiles(String task);

    native public boolean addFile(String task, int filetype,
                                  String localfile);

    native public boolean saveRecord();

    /**
     * Reachable only through the public upload, which sets the callback and flag first.
     */
    native private boolean upload(String task, int filetype,
                                  String[] filelist);

    native private boolean cancel(String task);

    native public String getDiff(String task, int type, int order);

    native public String getStats(String task, int type, String[] days);

    native public String getDetails(String task, int type,
                                    String[] filelist, int maxcount);
}
