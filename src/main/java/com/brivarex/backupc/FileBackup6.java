/*
 * Declares a backup component as a set of static native functions: paths, device identity,
 * servers, scan records, upload control, rate and concurrency limits. The constructor writes the
 * app's external cache path and the device name, brand and model into that component and logs the
 * path through log4j. setLocalPeerId adds an uppercased serial. Apart from the constructor and
 * setLocalPeerId, every method is a static native, so its state belongs to the native side and is
 * shared by all instances.
 */
package com.brivarex.backupc;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.io.File;

import org.apache.log4j.Logger;

public class FileBackup6 {

    public static final String TAG = "FileBackup";

    /**
     * A per-instance log4j logger, used only in the constructor.
     */
    private Logger logger = Logger.getLogger(FileBackup6.class);

    /**
     * The uuid parameter is accepted but never read here. Only setLocalPeerId sets the serial.
     */
    public FileBackup6(Activity activity,String uuid) {
        super();
        String cachePath="";
        File path=activity.getApplicationContext().getExternalCacheDir();
        // A null external cache dir makes getAbsolutePath throw. The exception is logged and the
        // empty cachePath is still passed on.
        try {
            cachePath=path.getAbsolutePath();
        }catch(Exception e){
            Log.d(TAG,e.toString());
        }
        // Logs the path before it is handed to native code, so the log shows the value actually
        // passed.
        logger.info("设置本地文件路径"+cachePath+" : ");
        SetLocalAppdataPath(cachePath);
        SetLocalMachineName("Android");
        // Brand and model are uppercased before storage, matching FileBackup5.
        SetLocalMachineBrand(Build.BRAND.toUpperCase());
        SetLocalMachineModel(Build.MODEL.toUpperCase());
    }

    public void setLocalPeerId(String peerId)
    {
        // Uppercased the same way as in FileBackup5, so both classes record the same serial for
        // one peer id.
        SetLocalMachineSerial(peerId.toUpperCase());
    }

    /**
     * 设置本地机器识别名
     * @param string 本地机器识别名
     */
    static public native int SetLocalMachineName(String string);

    /**
     * 设置本地机器识别ID
     * @param string 本地机器识别ID
     */
    static public native int SetLocalMachineSerial(String string);

    /**
     * 设置本地机器识别品牌
     * @param string 本地机器识别品牌
     */
    static public native int SetLocalMachineBrand(String string);

    /**
     * 设置本地机器识别型号
     * @param string 本地机器识别型号
     */
    static public native int SetLocalMachineModel(String string);

    /**
     * 获取本地备份任务存储目录
     */
    static public native String GetLocalAppdataPath();

    /**
     * 设置本地备份任务存储目录
     * @param task 本地备份任务存储目录
     */
    static public native int SetLocalAppdataPath(String task);

    /**
     * 获取本地备份文件所有根目录
     */
    static public native String GetLocalRootPaths();

    /**
     * 设置本地备份文件所有根目录
     * @param dirs 根目录列表
     */
    static public native int SetLocalRootPaths(String dirs);

    /**
     * 获取文件状态列表
     */
    static public native String GetFileStatusList(String dir);
    /**
     * 获取服务器根目录
     */
    static public native String GetServerRootPath(String task);

    /**
     * 获取机器目录
     */
    static public native String GetMachineDir(String task);
    /**
     * 初始化备份组件
     * @param scan 是否扫描本地文件
     */
    static public native int InitPlugin(boolean scan);

    /**
     * 关闭备份组件
     */
    static public native int ClosePlugin();

    /**
     * 设置日志等级
     * @param level 日志等级
     */
    static public native int SetLogLevel(int level);

    /**
     * 获取是否允许备份
     */
    static public native int GetEnableBackup();

    /**
     * 扫描备份记录
     */
    static public native String DiscoverBackupRecord(String string);

    /**
     * 获取上传速度
     */
    static public native long GetUploadSpeed(String srvfile);
    /**
     * 暂停上传
     */
    static public native int PauseUpload(String technique);
    /**
     * 继续上传
     */
    static public native int ResumeUpload(String technique);
    /**
     * 取消上传
     */
    static public native int CancelUpload(String technique);

    /**
     * Take raw int codes for network type and app state. No constants for them are defined in this
     * class.
     */
    static public native int OnNetworkChanged(int type);
    static public native int OnAppStateChanged(int state);
    /**
     * 获取待备份的文件列表
     */
    static public native String GetPendingFiles(String maxcount,int max);
    /**
     * 获取与设置上传速率限制
     */
    static public native long GetRateLimit();
    /**
     * Rate limits are passed as long, matching the long returned by GetRateLimit.
     */
    static public native int SetRateLimit(long rate);

    /**
     * 获取与设置同步起始日期
     */
    static public native long GetStartDate();
    static public native int SetStartDate(long date);

    static public native int SetMachineDir(String dir,String task);
    static public native int SetServerRootPath(String dir,String path);
    static public native int GetEnableWifiOnly();
    static public native int SetEnableWifiOnly(int onlywifi);
    static public native int GetMaxConcurrent();
    static public native int SetMaxConcurrent(int concurrent);
    static public native int SetEnableBackup(int enable);

    /**
     * 清除本地备份记录
     */
    static public native int CleanBackupRecord(String string);
    /**
     * 添加文件备份任务
     * @param filepath 本地文件路径
     */
    static public native int ScanRecordAdd(String filepath);
    /**
     * 清除扫描记录
     */
    static public native int ScanRecordClear();
    /**
     * 添加服务器
     */
    static public native int AddRemoteServer(String machine,String addr,int able);
    /**
     * 删除服务器
     */
    static public native int RemoveRemoteServer(String machine,String addr);
    /**
     * 测试服务器
     * @param addr
     */
    static public native String TestRemoteServer(String addr);
    /**
     * 获取上传进度状态
     */
    static public native String UploadonProgressStatus(String task,int status);
    /**
     * 开始上传
     */
    static public native int StartUpload(String type,int able,boolean force);
}
