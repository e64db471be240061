/*
 * Process-wide setup runs in onCreate. It fills the shared AppInfo instance with the manifest CHAN
 * meta-data, the app version name, the SDK level, an empty uuid and the system type android. It
 * then registers a NetworkChangeReceiver for connectivity broadcasts and configures logging
 * through Log4jUtil. The remaining methods are lookups that read the process name, the Android ID
 * and the debuggable flag from system services.
 */
package com.brivarex.android.jdxb;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.brivarex.android.jdxb.lib.Log4jUtil;
import com.brivarex.android.jdxb.service.AppInfo;
import com.brivarex.android.jdxb.service.NetworkChangeReceiver;

import java.util.List;

public class MainApplication extends Application {
    public String appver;
    public String chan;
    public String uuid;
    public int sysver;
    private AppInfo appInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("MainApplication","onCreate");
        // AppInfo is filled before the receiver is registered and before logging is configured.
        initServices();

        // Register the NetworkChangeReceiver
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);

        Log4jUtil.configureLog4j(this);
    }

    /**
     * Scans the running processes for the given pid and returns its process name, or null when the
     * list is unavailable or no entry matches.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    private void initAppInfo(){
        // CHAN comes from the manifest meta-data and is "" when absent; uuid is always set empty
        // here.
        chan=getMetaDate("CHAN");
        uuid="";
        appver=getAppVersion();
        sysver=getAndroidSDKVersion();
        // The setters fill the process-wide AppInfo instance, so any code that later gets the same
        // instance sees these values.
        appInfo=AppInfo.getInstance();
        appInfo.setChan(chan);
        appInfo.setUuid(uuid);
        appInfo.setAppver(appver);
        appInfo.setSysver(sysver);
        appInfo.setSystype("android");
    }

    private void initServices() {
        initAppInfo();
    }

    public String getAndroidId() {
        // The value is upper-cased, e.g. a1b2 becomes A1B2, and a null result becomes "".
        @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId.toUpperCase() : "";
    }

    public int getAndroidSDKVersion() {
        int version = 0;
        try {
            // Build.VERSION.SDK is the string form of the API level, e.g. "33" gives 33; a parse
            // failure leaves 0.
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        Log.i("getAndroidSDKVersion", "" + version);
        return version;

    }

    public String getAppVersion(){
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo;
        try {
            // Flags of 0 ask for the basic package record. An unknown package name returns "",
            // while a missing versionName is returned as null.
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        return packageInfo.versionName;
    }

    public String getChan(){
        return chan;
    }

    /**
     * Returns the named application meta-data value, or "" when there is no meta-data bundle, the
     * key is absent, the value is not a string, or the package lookup fails.
     */
    public String getMetaDate(String name){
        String val="";
        Log.i("getMetaDate",name);
        try{
            ApplicationInfo applicationInfo= getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle=applicationInfo.metaData;
            if (bundle!=null) {
                val=bundle.getString(name);
            }
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return val!=null?val:"";
    }

    /**
     * True only when the given context's application has FLAG_DEBUGGABLE set; any exception while
     * reading the flags gives false.
     */
    public boolean isDebug(Context context){
        try{
            ApplicationInfo appinfo=context.getApplicationInfo();
            if ((appinfo.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0){
                return true;
            }
        }catch(Exception e){
        }
        return false;
    }
}
