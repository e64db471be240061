/*
 * Static helpers that a Flutter host activity calls to do native Android work: binding a device id
 * to a user through a signed query, opening and sharing files through FileProvider, checking and
 * requesting storage permissions per SDK level, asking to skip battery optimization, and setting
 * system bar colors. Channel entry points unpack a string map from the MethodCall and reply on the
 * MethodChannel.Result, while the work itself sits in separate public helpers. The only shared
 * mutable state is the static pair isPermissionDialogShowing and permissionRequestTime.
 * requestStoragePermissions sets them, and a delayed main-looper task resets the flag, so repeated
 * storage prompts are throttled.
 */
package com.brivarex.android.jdxb.lib;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.brivarex.android.jdxb.MainActivity;
import com.brivarex.android.jdxb.MainApplication;
import com.brivarex.android.jdxb.R;
import com.brivarex.android.jdxb.req.Req;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.apache.log4j.Logger;

public class Utils {
    // 常量定义
    private static final long DIALOG_TIMEOUT = 5000; // 5秒超时
    /**
     * Set to true just before a storage permission prompt is requested. In this class it goes back
     * to false only through the timeout in clearPermissionDialogShowing or the catch block of
     * requestStoragePermissions, not when the user answers.
     */
    private static boolean isPermissionDialogShowing = false;
    /**
     * Millisecond wall-clock time of the latest requestStoragePermissions prompt, written together
     * with the flag.
     */
    private static long permissionRequestTime = 0;
    /**
     * A single log4j logger for the whole class, exposed through getLogger() so the anonymous Req
     * callback and other callers share it.
     */
    private static final Logger logger = Logger.getLogger(Utils.class);

    /**
     * Expects call.arguments to be a Map of strings holding uid, owcode and pid; if it is not, the
     * unchecked cast throws and the catch block reports AUTO_BIND_FAILED. success(true) is sent as
     * soon as doAutoBindPid returns, so the outcome of the bind request itself reaches only the
     * log callbacks, never Flutter.
     */
    public static void autoBindPid(MethodCall call, MethodChannel.Result result, MainApplication application) {
        try {
            Map<String, String> m = (Map<String, String>) call.arguments;
            String uid = m.get("uid");
            String owcode = m.get("owcode");
            String pid = m.get("pid");
            doAutoBindPid(application, uid, owcode, pid);
            result.success(true);
        } catch (Exception e) {
            result.error("AUTO_BIND_FAILED", "自动绑定错误: " + e.getMessage(), null);
            return;
        }
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Uppercases only the first letter in the string and leaves everything after it unchanged,
     * because capitalizeNext is never set back to true. For example "xiaomi mi 9" becomes "Xiaomi
     * mi 9", and " lg" becomes " Lg" with the leading space kept. Null or empty input is returned
     * as is.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    // 检查网络权限
    public static boolean checkNetworkPermission(Context context) {
        // Reports only whether ACCESS_NETWORK_STATE is currently granted; it never requests it.
        int networkPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
        return networkPermission == PackageManager.PERMISSION_GRANTED;
    }

    // 检查存储权限
    public static boolean checkStoragePermissions(Activity activity) {
        try {
            // On Android 13 and above, a grant of either READ_MEDIA_IMAGES or READ_MEDIA_VIDEO
            // counts as having storage access. Any exception falls through to the final return
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 检查媒体权限
                int imagesPerm = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
                int videoPerm = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO);
                return imagesPerm == PackageManager.PERMISSION_GRANTED ||
                        videoPerm == PackageManager.PERMISSION_GRANTED;
            } else {
                // Android 13 以下检查存储权限
                int readStoragePerm = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                return readStoragePerm == PackageManager.PERMISSION_GRANTED;

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Sends the bind using the given pid, or the application's Android id when pid is empty. A
     * null pid throws NullPointerException at isEmpty, and autoBindPid turns that into an error
     * reply. The signed query from CgiSigner is parsed back into a map so that its pid, t and s
     * values can be passed to bindPid as separate arguments.
     */
    public static void doAutoBindPid(MainApplication application, String uid, String owcode, String pid) throws UnsupportedEncodingException {
        Utils.getLogger().info("autoBindPid" + uid + " " + owcode + " " + pid);
        String newPid = pid;
        if (pid.isEmpty()) {
            String androidId =  application.getAndroidId();
            newPid = androidId;
        }
        Req m_req = new Req();
        String query=CgiSigner.cgiSignQueryString(newPid);
        Map<String, String> queryMap=new HashMap<java.lang.String, java.lang.String>();
        // Each &-separated pair is split at its first '=', and both halves are URL-decoded as
        // UTF-8. For example "pid=ab&t=17&s=x%2By" gives pid→ab, t→17, s→"x+y". A pair with no '='
        // or starting with '=' is stored whole and undecoded as the key with value "". A trailing
        // "t=" gives t→"". A repeated key keeps its last value.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            queryMap.put(idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair
                    , idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "");
        }
        // Echoes the three signed values to standard output, separately from the log4j logger.
        System.out.println("pid"+": "+queryMap.get("pid"));
        System.out.println("t"+": "+queryMap.get("t"));
        System.out.println("s"+": "+queryMap.get("s"));
        // If the query lacks pid, t or s, Map.get returns null and that null is passed to bindPid.
        // The callback only logs the result, and a failure carries no detail.
        m_req.bindPid(uid,owcode,queryMap.get("pid"),queryMap.get("t"),queryMap.get("s"), new Req.StringCallback(){
            @Override
            public void onFaileure(){
                Utils.getLogger().info("autoBindPid failed");
            }
            @Override
            public void onSuccess(String response){
                Utils.getLogger().info("autoBindPid success" + response);
            }
        });

    }

    // 获取设备名称
    public static String getDeviceName() {
        // Avoids doubling the brand when the model already starts with it; the prefix match is
        // case-sensitive. For example, manufacturer "Google" and model "Pixel 7" give "Google
        // Pixel 7", while "samsung" with "samsung-sm" gives "Samsung-sm".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    public static String getMimeType(String fileName) {
        if (fileName == null) return "*/*";

        // 获取文件扩展名
        int lastDotIndex = fileName.lastIndexOf(".");
        if (lastDotIndex == -1) return "*/*";

        String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();

        // 根据常见扩展名映射到MIME类型
        switch (extension) {
            // 图片文件
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";

            // 文档文件
            case "pdf":
                return "application/pdf";
            case "doc":
            case "docx":
                // Both the old and the newer Office extensions map to the same legacy type in each
                // of these three pairs.
                return "application/msword";
            case "xls":
            case "xlsx":
                return "application/vnd.ms-excel";
            case "ppt":
            case "pptx":
                return "application/vnd.ms-powerpoint";
            case "txt":
            case "log":
                return "text/plain";
            case "7z":
                return "application/x-7z-compressed";
            case "json":
                return "application/json";
            // 音频文件
            case "mp3":
                return "audio/mpeg";
            case "m4a":
                return "audio/mp4";
            case "wav":
                return "audio/wav";
            case "aac":
                return "audio/aac";
            case "ogg":
                return "audio/ogg";
            case "flac":
                return "audio/flac";
            case "wma":
                return "audio/x-ms-wma";

            // 视频文件
            case "mp4":
                return "video/mp4";
            case "avi":
                return "video/x-msvideo";
            case "rm":
                return "video/vnd.rn-realvideo";
            case "rmvb":
                return "video/vnd.rn-realvideo"; // RMVB可以使用相同的RM类型
            case "wmv":
                return "video/x-ms-wmv";
            case "flv":
                return "video/x-flv";
            case "mpeg":
                return "video/mpeg";
            case "mpg":
                return "video/mpeg";
            case "mkv":
                return "video/x-matroska";
            case "mov":
                return "video/quicktime";
            case "m4v":
                return "video/x-m4v";
            case "webm":
                return "video/webm";
            case "ts":
                return "video/mp2t";
            case "3gp":
                return "video/3gpp";


            // 压缩文件
            case "zip":
                return "application/zip";
            case "rar":
                return "application/x-rar-compressed";

            // 代码文件
            case "xml":
                return "application/xml";
            case "html":
            case "htm":
                return "text/html";
            case "css":
                return "text/css";
            case "js":
                return "application/javascript";

            default:
                return "*/*";
        }
    }

    /**
     * Used for Android 10 only. It asks for READ_EXTERNAL_STORAGE alone and does nothing if that
     * is already granted; the result arrives under REQUEST_EXTERNAL_STORAGE.
     */
    private static void handleAndroid10(Activity activity) {
        int readExternalPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readExternalPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    Constants.REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Works in two stages: first the runtime read/write grant, and only once read is granted, the
     * all-files settings screen. A caller therefore needs a second call after the runtime grant to
     * reach the settings screen. If the app already has all-files access, it returns without doing
     * anything.
     */
    private static void handleAndroid11AndAbove(Activity activity) {
        // Environment.isExternalStorageManager exists only from Android 11 (R), which is why this
        // check is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                return;
            }
        }
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    Constants.REQUEST_EXTERNAL_STORAGE);
        } else {
            requestManageExternalStoragePermission(activity);
        }
    }

    /**
     * First opens the all-files-access page for this package. If starting it throws, for example
     * because no activity handles that action, it opens the general all-files list instead. Below
     * Android 11 it does nothing. The outcome arrives in onActivityResult under
     * REQUEST_MANAGE_EXTERNAL_STORAGE.
     */
    private static void requestManageExternalStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, Constants.REQUEST_MANAGE_EXTERNAL_STORAGE);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                activity.startActivityForResult(intent, Constants.REQUEST_MANAGE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, but when that is missing it requests the whole
     * Constants.PERMISSIONS_STORAGE array.
     */
    private static void handleLegacyAndroid(Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, Constants.PERMISSIONS_STORAGE, Constants.REQUEST_EXTERNAL_STORAGE);
        }
    }



    /**
     * 忽略电池优化
     */
    public static void ignoreBatteryOptimization(Context context, Activity activity) {
        // The package name comes from activity, while the service lookup and startActivity use
        // context. If context is not an Activity, the first startActivity has no
        // FLAG_ACTIVITY_NEW_TASK, so Android throws and control moves to the fallback, which sets
        // that flag. A failure of the fallback is swallowed, so the method never reports whether
        // any screen opened.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
        //  判断当前APP是否有加入电池优化的白名单，如果没有，弹出加入电池优化的白名单的设置对话框。
        if(!hasIgnored) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                context.startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent_power = new Intent(Intent.ACTION_MAIN);
                    intent_power.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_power.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Explicit settings component used as a fallback when the system battery
                    // dialog cannot be started. If this activity does not exist on the device,
                    // startActivity throws and the inner catch ignores it.
                    ComponentName componentName = ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity");
                    intent_power.setComponent(componentName);
                    context.startActivity(intent_power);
                } catch (Exception ignored) {

                }
            }
        }
    }


    /**
     * Unlike ignoreBatteryOptimization, it checks with resolveActivity before starting the intent,
     * so when no handler exists nothing happens and no exception is thrown.
     */
    public static void ignoreBatteryOptimization2(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
        // 判断当前 APP 是否有在省电优化的白名单, 如果没有则弹出对应窗口.
        if (!hasIgnored) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        } else {
            Log.d("ignoreBattery", "hasIgnored");
        }
    }

    // 简化的存储权限请求方法
    public static void requestStoragePermissions2(Activity activity) {
        // Picks the handler from the running SDK: R and above, Q, or anything older. Unlike
        // requestStoragePermissions, it neither sends a tips event nor touches the dialog flag, so
        // the two request paths do not throttle each other.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 处理分区存储和所有文件访问权限
                handleAndroid11AndAbove(activity);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 处理分区存储
                handleAndroid10(activity);

            } else {
                // Android 9 及以下版本
                handleLegacyAndroid(activity);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * 清除权限对话框显示状态（超时处理）
     */
    private static void clearPermissionDialogShowing() {
        // Runs on the main looper DIALOG_TIMEOUT milliseconds after each prompt. It releases the
        // guard even if the user is still looking at the dialog, and a later call then
        // re-requests.
        if (isPermissionDialogShowing) {
            Log.w("Permission", "权限对话框显示超时，重置状态");
            isPermissionDialogShowing = false;
        }
    }

    /**
     * The path is required; a missing or empty path gets INVALID_PATH. The application context is
     * passed on, which is why the helpers add FLAG_ACTIVITY_NEW_TASK. A false result becomes
     * OPEN_FAILED, and a thrown exception, including a bad cast of the arguments, becomes
     * OPEN_FILE_FAILED.
     */
    public static void openFile(MethodCall methodCall, MethodChannel.Result result, Context context) {
        try {
            Map<String, String> m = (Map<String, String>) methodCall.arguments;
            String filePath = m.get("path");

            if (filePath == null || filePath.isEmpty()) {
                result.error("INVALID_PATH", "文件路径为空或无效", null);
                return;
            }

            boolean success = openFileWithFileProvider(context.getApplicationContext(), filePath);

            if (success) {
                result.success(true);
            } else {
                result.error("OPEN_FAILED", "无法打开文件", null);
            }

        } catch (Exception e) {
            result.error("OPEN_FILE_FAILED", "打开文件失败: " + e.getMessage(), null);
        }
    }

    // 方法1: 使用 FileProvider (推荐)
    public static boolean openFileWithFileProvider(Context context, String filePath) {
        // Returns true once the chooser has been started, not once a file has actually been
        // opened. The authority here is a fixed string, while shareFileWithFileProvider builds its
        // authority from the package name. FileProvider throws IllegalArgumentException when the
        // file is outside the configured paths or the authority is unknown, and that case alone is
        // retried with a plain file URI.
        File file = new File(filePath);

        Log.d("FileOpener", "原始文件路径: " + filePath);
        Log.d("FileOpener", "文件存在: " + file.exists());
        Log.d("FileOpener", "文件绝对路径: " + file.getAbsolutePath());

        if (!file.exists()) {
            Log.e("FileOpener", "文件不存在: " + filePath);
            return false;
        }

        try {
            // 使用 FileProvider 获取 Content URI
            Uri fileUri = FileProvider.getUriForFile(
                    context,
                    "com.brivarex.android.jdxb.provider",
                    file
            );

            // 创建意图
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, getMimeType(filePath));
            // Without this grant, the app picked from the chooser could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 创建选择器（可选）
            Intent chooser = Intent.createChooser(intent, "选择应用打开文件");
            // The chooser is itself the activity being started from a non-Activity context, so it
            // needs the flag too, not just the wrapped intent.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 重要！选择器也需要这个标志

            context.startActivity(chooser);
            return true;

        } catch (IllegalArgumentException e) {
            Log.e("FileOpener", "FileProvider 配置错误: " + e.getMessage());
            return openFileWithTraditionalWay(context, filePath);
        } catch (ActivityNotFoundException e) {
            Log.e("FileOpener", "没有找到可以打开此文件的应用程序", e);
            return false;
        } catch (Exception e) {
            Log.e("FileOpener", "打开文件时发生错误", e);
            return false;
        }
    }

    public static boolean openFileWithTraditionalWay(Context context, String filePath) {
        try {
            Uri fileUri = Uri.parse("file://" + filePath);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, getMimeType(filePath));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooser = Intent.createChooser(intent, "选择应用打开文件");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            return true;

        } catch (Exception e) {
            Log.e("FileOpener", "传统方式打开文件也失败", e);
            return false;
        }
    }

    /**
     * Reads until end of stream in chunks of up to 1024 bytes and returns all bytes read. An empty
     * stream gives an empty array. The stream is not closed here, so the caller still owns it. For
     * example, a 2500-byte stream takes at least three reads, since read may return fewer bytes
     * than the buffer holds.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Throttles prompts with isPermissionDialogShowing: a call made while the flag is set returns
     * silently, with no event and no request. Once a request is made, the flag stays set until the
     * timeout fires, even if the user answers sooner. The permission result itself is delivered to
     * the activity's onRequestPermissionsResult and is not handled here.
     */
    public static void requestStoragePermissions(Activity activity, EventChannel.EventSink eventSink) {
        try {
            // 防止重复请求
            if (isPermissionDialogShowing) {
                Log.w("Permission", "权限对话框已在显示中，忽略重复请求");
                return;
            }

            String description = "相册权限使用说明:\n用于备份相册到设备端等场景";
            // The tips event goes out before the dialog is requested.
            if (eventSink != null) {
                Log.i("onShowPermissionTips", "");
                Map<String, Object> eventData = new HashMap<>();
                // Event payload sent to Flutter: eventType names the event, data carries the
                // explanation text, and timestamp is the send time in milliseconds.
                eventData.put("eventType", "onShowPermissionTips");
                eventData.put("data", description);
                eventData.put("timestamp", System.currentTimeMillis());
                eventSink.success(eventData);
            }

            // 设置状态为显示中
            isPermissionDialogShowing = true;
            permissionRequestTime = System.currentTimeMillis();

            // REQUEST_EXTERNAL_STORAGE is shared by every runtime storage request in this class and
            // REQUEST_MANAGE_EXTERNAL_STORAGE by the all-files settings screen, so results can be
            // told apart by request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO},
                        Constants.REQUEST_EXTERNAL_STORAGE);

            } else {
                // 旧版本
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        Constants.REQUEST_EXTERNAL_STORAGE);
            }

            // 设置超时检查
            new Handler(Looper.getMainLooper()).postDelayed(() -> clearPermissionDialogShowing(), DIALOG_TIMEOUT);

        } catch (Exception e) {
            // An exception may fire before the timeout task is posted. Without this reset the flag
            // would then stay true, and every later call would return early.
            isPermissionDialogShowing = false; // 出错时重置状态
            e.printStackTrace();

        }
    }

    /**
     * An empty string selects the colorTop resource. Any other value goes to Color.parseColor,
     * which throws IllegalArgumentException for text it cannot parse; this method does not catch
     * that.
     */
    public static void setNavigationBarColor(Activity activity, String color) {
        Window window = activity.getWindow();
        if("".equals(color)) {
            window.setNavigationBarColor(activity.getResources().getColor(R.color.colorTop));
        }else {
            window.setNavigationBarColor(Color.parseColor(color));

        }


    }
    /**
     * color and brightness must be non-null, because equals is called on them directly. "dark" or
     * "black" sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which draws dark status-bar icons for a light
     * background; any other value clears it.
     */
    public static void setTopStatusBarColor(MainActivity activity, String color, String brightness){
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //没有设置颜色 就用默认的
        if(color.equals("")){
            window.setStatusBarColor(activity.getResources().getColor(R.color.colorTop));
        }else {
            window.setStatusBarColor(Color.parseColor(color));
        }
        int flags=0;
        if (brightness.equals("dark") || brightness.equals("black")){
            flags= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }else {
            flags=0;
        }
        // Compares the whole window flags word for equality with FLAG_TRANSLUCENT_STATUS rather
        // than testing one bit. setSystemUiVisibility then replaces every system UI visibility
        // flag, so a value of 0 also clears any others that were set.
        if(activity.getWindow().getAttributes().flags != WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS){
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }
    public static void shareFile(MethodCall methodCall, MethodChannel.Result result, Context context) {
        try {
            Map<String, String> m = (Map<String, String>) methodCall.arguments;
            String filePath = m.get("path");
            String shareTitle = m.containsKey("title") ? m.get("title") : "分享文件";
            String shareText = m.containsKey("text") ? m.get("text") : "";
            String mimeType = m.containsKey("mimeType") ? m.get("mimeType") : getMimeType(filePath);

            if (filePath == null || filePath.isEmpty()) {
                result.error("INVALID_PATH", "文件路径为空或无效", null);
                return;
            }

            boolean success = shareFileWithFileProvider(context.getApplicationContext(), filePath, shareTitle, shareText, mimeType);

            if (success) {
                result.success(true);
            } else {
                result.error("SHARE_FAILED", "分享文件失败", null);
            }

        } catch (Exception e) {
            result.error("SHARE_FILE_ERROR", "分享文件时发生错误: " + e.getMessage(), null);
        }
    }

    public static boolean shareFileWithFileProvider(Context context, String filePath, String shareTitle, String shareText, String mimeType) {
        File file = new File(filePath);

        if (!file.exists()) {
            Log.e("FileShare", "文件不存在: " + filePath);
            return false;
        }

        try {
            // 使用 FileProvider 获取 Content URI
            Uri fileUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    file
            );

            // 创建分享意图
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            // 设置 MIME 类型
            if (mimeType != null && !mimeType.isEmpty()) {
                shareIntent.setType(mimeType);
            } else {
                shareIntent.setType("*/*");
            }

            // 添加文件 URI
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            // 添加文本和标题（如果有）
            if (shareText != null && !shareText.isEmpty()) {
                // The title is set as the subject only when text is present; otherwise it serves
                // only as the chooser title.
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            }

            // 添加权限标志
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 创建分享选择器
            Intent chooser = Intent.createChooser(shareIntent, shareTitle);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(chooser);
            return true;

        } catch (ActivityNotFoundException e) {
            Log.e("FileShare", "没有找到可以分享文件的应用程序", e);
            return false;
        } catch (Exception e) {
            Log.e("FileShare", "分享文件时发生错误", e);
            return false;
        }
    }

    /**
     * 验证存储权限，如果没有权限则申请
     * @param activity 当前Activity
     * @param eventSink 事件流，用于通知权限状态变化（可为null）
     * @return 如果已有权限返回true，如果正在申请权限返回false
     */
    public static boolean verifyStoragePermissions(Activity activity, EventChannel.EventSink eventSink) {
        // Returns true only when access is already granted. Otherwise it starts
        // requestStoragePermissions and returns false; it also returns false when that call skips
        // the request because a prompt is still flagged as showing. The final grant state is
        // learned only through the activity's permission callback, not through this return value.
        try {
            // 检查权限状态
            if (checkStoragePermissions(activity)) {
                return true;  // 已有权限
            } else {
                // 没有权限，请求权限
                requestStoragePermissions(activity, eventSink);
                return false; // 正在申请权限，等待用户响应
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
