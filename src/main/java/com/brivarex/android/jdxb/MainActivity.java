/*
 * Hosts the Flutter UI and answers its platform calls. One method channel feeds handleMethodCall,
 * which picks a handler by method name; each handler parses the argument map, calls the backup
 * helpers, the local request client, the VPN service or the WeChat SDK, and replies through its
 * MethodChannel.Result. Six event channels push unprompted updates (network type, backup progress
 * and completion, VPN state, permission tips) through sinks that exist only while Dart listens.
 * Network changes arrive as system-wide broadcasts and VPN status as local broadcasts, and both
 * are folded into lastNetType and vpnState. The backup helpers are created only by
 * initGlp2pWithPid, so initGlp2p must run before any imageBackup call.
 */
package com.brivarex.android.jdxb;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.brivarex.android.jdxb.lib.ActionTracker;
import com.brivarex.android.jdxb.lib.AlbumSet;
import com.brivarex.android.jdxb.lib.FileAPI;
import com.brivarex.android.jdxb.lib.FileBackupCallByJs;
import com.brivarex.android.jdxb.lib.FileBackupCallByJsV2;
import com.brivarex.android.jdxb.lib.Image;
import com.brivarex.android.jdxb.lib.LogUpload;
import com.brivarex.android.jdxb.lib.MappingCache;
import com.brivarex.android.jdxb.lib.NetworkInfoUtils;
import com.brivarex.android.jdxb.lib.NetworkRouteHelper;
import com.brivarex.android.jdxb.lib.PermissionPageManagement;
import com.brivarex.android.jdxb.lib.PhotoInfo;
import com.brivarex.android.jdxb.lib.Utils;
import com.brivarex.android.jdxb.req.LocalReq;
import com.brivarex.android.jdxb.service.AppInfo;
import com.brivarex.android.jdxb.service.NodeBabyLinkService;
import com.brivarex.android.jdxb.service.ScreenReceiver;
import com.brivarex.android.jdxb.service.ToolJobService;
import com.brivarex.android.jdxb.service.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wlinkcdn.android.wlchannelsdk.WLChannel;
import com.wlinkcdn.android.wlchannelsdk.WLChannelCallback;
import com.wlinkcdn.android.wlchannelsdk.WLChannelMappingConfig;
import com.xinstall.XInstall;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single owner of all bridge state: sinks, pending results, VPN flags and backup helpers are plain
 * fields, read and written from channel handlers, broadcast receivers and runOnUiThread blocks.
 */
public class MainActivity extends FlutterFragmentActivity {
    private Logger logger = Logger.getLogger(MainActivity.class);
    /**
     * Local peer id. initGlp2pWithPid sets it from the pid it is given, or from the Android ID
     * when that pid is null or empty. uploadLogFile prefers it over the Android ID when it is
     * non-empty.
     */
    private String local_pid;
    private String remote_pid;
    /**
     * The pid last passed to imageBackupSetHost. initImageBackup and initVideoBackup compare their
     * pid with it and call setRemoteHost on backupHelper only when the two differ or this is still
     * null.
     */
    private String backup_remote_pid;
    private WebView webView = null;
    private Context thisContext = null;
    private UserInfo userInfo;
    private ValueCallback<Uri[]> mFilePathCallback;
    private Boolean isInit;//是否初始化
    private Map<String, Boolean> backHandles = new HashMap<String, Boolean>();
    private String loginCallback = "";
    private String loginCodeCallback = "";
    private String backPressedCallback = "";//返回按钮回调
    private String selectImageCallback = "";//选择文件回调
    private String selectFileCallback = "";//选择文件回调
    private Thread imageUploadThread = null;
    /**
     * Makes initGlp2pWithPid run only once, and also gates setGlp2pMacAndIp, which returns at once
     * while this is false; that covers the network handling done during onCreate.
     */
    private Boolean isInitGlp2p=false;
    private WLChannel wlChannel;
    private WLChannelMappingConfig mappingConfig;
    private Boolean isLoaddingSuccess;
    /**
     * Instance built and initialised in onCreate; it receives the app version and the MAC/IP pair.
     * Route and network-change calls go through the static NodeBabyLinkService.vpnService instead,
     * which every caller checks for null.
     */
    private NodeBabyLinkService nodeBabyLinkService;
    private BroadcastReceiver vpnStatusReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private ScreenReceiver screenReceiver;


    //图像自动备份
    private static final int NODE_BABY_LINK_SERVICE_REQUEST_CODE = 1001;

    /**
     * Request codes are matched in onActivityResult: 2 handles an image pick, 3 a file pick, 4 the
     * WebView file chooser, and 5 and 14 both conclude a VPN start by setting state 2 on success
     * or 3 on failure.
     */
    private static final int REQUEST_TAKE_PHOTOES = 2;
    private static final int REQUEST_TAKE_FILES = 3;
    private static final int FILE_CHOOSER_REQUEST_CODE = 4;
    private static final int NODE_BABY_LINK_ERVICE = 5;
    private static final int REQUEST_VPN_CODE = 14;
    /**
     * Private mode for the first_pref preferences read by initImageBackup and initVideoBackup.
     */
    private static int MODE = Context.MODE_PRIVATE;


    //与flutter通信的通道
    private static final String FLUTTER_EVENT_CHANNEL = "com.brivarex.android.jdxb/bridge_event";
    /**
     * Each channel name must equal the name the Dart side subscribes to; configureFlutterEngine
     * binds one stream handler per name.
     */
    private static final String FLUTTER_EVENT_CHANNEL_PROGRESS =
            "com.brivarex.android.jdxb/bridge_event_progress";
    private static final String FLUTTER_EVENT_CHANNEL_COMPLETE =
            "com.brivarex.android.jdxb/bridge_event_complete";
    private static final String FLUTTER_EVENT_CHANNEL_VPN =
            "com.brivarex.android.jdxb/bridge_event_vpn";
    private static final String FLUTTER_EVENT_SHOW_PERMISSION_TIPS =
            "com.brivarex.android.jdxb/bridge_show_permission_tips";
    private static final String FLUTTER_EVENT_HIDE_PERMISSION_TIPS =
            "com.brivarex.android.jdxb/bridge_hide_permission_tips";

    /**
     * The one method channel; every call on it reaches handleMethodCall, which matches it by
     * method name.
     */
    private static final String FLUTTER_METHOD_CHANNEL = "com.brivarex.android.jdxb/bridge_method";

    private EventChannel eventChannel;
    private EventChannel eventChannelProgress;
    private EventChannel eventChannelComplete;
    private EventChannel eventChannelVPN;
    private EventChannel eventChannelShowPermissionTips;
    private EventChannel eventChannelHidePermissionTips;
    /**
     * Sinks are non-null only between onListen and onCancel. Every sender checks for null first,
     * so an event raised while Dart is not listening is dropped, not queued.
     */
    private EventChannel.EventSink eventSink;
    private EventChannel.EventSink eventSinkProgress;
    private EventChannel.EventSink eventSinkComplete;
    private EventChannel.EventSink eventSinkVPN;
    private EventChannel.EventSink eventSinkShowPermissionTips;
    private EventChannel.EventSink eventSinkHidePermissionTips;

    private AlbumSet localAlbumSet = null;
    private AlbumSet remoteAlbumSet = null;
    private AlbumSet diffAlbumSet = null;

    private SharedPreferences preferences;

    private FileBackupCallByJs backupHelper;
    private FileBackupCallByJsV2 backupHelperV2;
    private MappingCache mappingCache;
    private FileAPI fileAPI = null;
    private int currentUploadingIndex = 0;
    private PhotoInfo lastUploadingPhoto = null;
    private String access_token;
    private int timeout;
    private int reportIndex = 0;
    /**
     * Last seen network type: 0 none, 1 mobile, 2 Wi-Fi, 3 Ethernet, 4 any other connected type,
     * as returned by getCurrentNetworkType. Broadcasts are compared with it to decide whether the
     * native side must refresh.
     */
    private int lastNetType = 0;

    private MainApplication app;

    public static final String ACTION_SERVICE_NEED = "action.KeepService";
    public ServiceNeedBroadcastReceiver broadcastReceiver;
    private String nblinkLogPath;

    private IWXAPI api;
    /**
     * Pending WeChat replies. Each login request clears the other field on the UI thread, so only
     * the most recently started flow keeps a result; wxReceiver nulls the one it answers.
     */
    private MethodChannel.Result loginResult;
    private MethodChannel.Result loginCodeResult;
    /**
     * Set by requestPhotoPermissions and answered once in onRequestPermissionsResult. A second
     * request made before the system answers overwrites the first stored result.
     */
    private MethodChannel.Result photoPermissionsCallback;

    /**
     * Registers the app with the WeChat API again whenever the ACTION_REFRESH_WXAPP broadcast
     * arrives; initWxSDK registers this receiver.
     */
    private BroadcastReceiver wxRegisterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("------======------", "wxRegisterReceiver");
            //将该app注册到微信
            api.registerApp("YOUR_WECHAT_APP_ID");
        }
    };

    /**
     * Appends the current time in milliseconds to the type, so a type of "auth" at 12345 ms gives
     * "auth12345"; a null type yields the bare millisecond string.
     */
    private String buildTransaction(final String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(type).append(System.currentTimeMillis());
            return sb.toString();
        }
    }

    private int connectToRemotePid(String pid, String cb, String closeCb) {
        return connectToRemotePidV2(pid, false, cb, closeCb);
    }

    private int connectToRemotePidV2(String remote_pid, boolean reconnect, final String cb, final String closeCb) {
        logger.info("glp2p : connectToRemotePidV2 " + remote_pid);
        // Per-peer key for the retry counter kept in ActionTracker; a pid of "abc" gives
        // "connectabc", so each peer has its own reconnect budget.
        final String cacheKey = "connect" + remote_pid;
        this.remote_pid = remote_pid;
        if (!reconnect) {
            this.wlChannel.a(remote_pid);
            throw null;
        }
        WLChannel channel = this.wlChannel;
        String token = this.access_token;
        int connectTimeout = this.timeout;
        new Object() {
            public void onRecive(String pid, int type, byte[] data, int length) {
                String text = new String(data);
                logger.info("glp2p : p2p.onReceive " + pid + ":" + text);
            }

            public void onSuccess(String pid, int type) {
                logger.info("glp2p : p2p.onSuccess pid " + pid);
                ActionTracker.getInstance().clearCount(cacheKey);
                logger.info("glp2p : clearCount " + cacheKey);
                // cb and closeCb must be non-null; an empty string means the caller wants no
                // notification.
                if (cb.length() > 0) {
                    doJsFunction(cb, "0");
                }
            }

            // Reports the close to closeCb. While the ActionTracker count for cacheKey is below 5,
            // it increments the count and reconnects with reconnect set to true. Counts 0 to 4
            // give five retries; after that stopConnectToDevice ends the attempt. onSuccess clears
            // the count, so the budget starts over after each successful connect.
            public void onClose(String pid, int type) {
                logger.info("glp2p : p2p.onClose " + pid);
                if (closeCb.length() > 0) {
                    doJsFunction(closeCb, pid);
                }
                logger.info("glp2p : " + cacheKey + " " + ActionTracker.getInstance().getCount(cacheKey));
                // 失败次数未超过上限时重连
                if (ActionTracker.getInstance().getCount(cacheKey) < 5) {
                    ActionTracker.getInstance().increateCount(cacheKey);
                    logger.info("glp2p : increateCount " + cacheKey + " "
                            + ActionTracker.getInstance().getCount(cacheKey));
                    connectToRemotePidV2(pid, true, cb, closeCb);
                    return;
                }
                logger.info("glp2p : p2p.onClose, stopConnectToDevice pid " + pid);
                wlChannel.stopConnectToDevice(pid);
            }
        };
        channel.callbacks.put(remote_pid, new WLChannelCallback());
        // The return code of connectToDevice, logged and passed back to the caller unchanged.
        int ret = channel.connectToDevice(remote_pid, token, connectTimeout);
        logger.info("glp2p : [2] connectToDevice pid " + this.remote_pid + " ret " + ret);
        return ret;
    }

    private BroadcastReceiver wxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("WeChat", "Received action: " + action);

            // Both branches reply with a JSON string: a completed login sends the user profile
            // fields from userInfo, and the code flow sends {"code": …} taken from the intent's
            // code extra.
            if(action.equals("WX_LOGIN_SUCCESS")) {
                // 登录成功的回调
                if (loginResult != null) {
                    JSONObject result = new JSONObject();
                    try {
                        // 刷新用户信息
                        userInfo.refresh();
                        
                        result.put("uid", userInfo.uid);
                        result.put("name", userInfo.name);
                        result.put("avatar", userInfo.avatar);
                        result.put("openid", userInfo.openid);
                        result.put("phone", userInfo.phone);
                        result.put("owcode", userInfo.owcode);
                        result.put("rkey", userInfo.rkey);
                        result.put("unionid", userInfo.unionid);
                        result.put("city", userInfo.city);
                        result.put("province", userInfo.province);
                        result.put("sex", userInfo.sex);
                        loginResult.success(result.toString());
                    } catch (JSONException e) {
                        Log.e("WeChat", "JSONException: " + e.getMessage());
                        loginResult.error("JSON_ERROR", e.getMessage(), null);
                    }
                    // Cleared after the reply because a Flutter result may be answered only once;
                    // a repeated broadcast then finds null and does nothing.
                    loginResult = null;
                }
            } else if(action.equals("WX_LOGIN_CODE")) {
                // 获取到code的回调
                if (loginCodeResult != null) {
                    JSONObject result = new JSONObject();
                    try {
                        String code = intent.getStringExtra("code");
                        result.put("code", code);
                        // A missing code extra gives a null code, which JSONObject.put treats as
                        // removing the key, so the reply is then "{}".
                        loginCodeResult.success(result.toString());
                    } catch (JSONException e) {
                        Log.e("WeChat", "JSONException: " + e.getMessage());
                        loginCodeResult.error("JSON_ERROR", e.getMessage(), null);
                    }
                    loginCodeResult = null;
                }
            }
        }
    };

    /**
     * Creates the WeChat API handle that wechatLogin and wechatLoginCode send requests through,
     * then listens for the refresh action. From API 33 an explicit flag is passed, and
     * RECEIVER_EXPORTED lets broadcasts from other apps reach this receiver.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public void initWxSDK() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        //将该app注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wxRegisterReceiver,
                    new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(wxRegisterReceiver,
                    new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        }
    }

    /**
     * Listens for the two login actions that wxReceiver turns into replies. From API 33 the
     * receiver is marked not exported, so only this app's own broadcasts reach it.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public void initWxBroadcast() {
        IntentFilter filter = new IntentFilter("WX_LOGIN_SUCCESS");
        filter.addAction("WX_LOGIN_CODE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wxReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only senders holding the app's own signature permission reach the receiver.
            registerReceiver(wxReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private boolean mIsBound = false;
    private Timer timer = new Timer(true);
    private TimerTask task = new TimerTask() {
        public void run() {
            logger.info("MainActivityTimerTask run");
        }
    };

    /**
     * Receives the app's own action.networkchange broadcasts, whose int extra "type" uses the same
     * codes as getCurrentNetworkType, and forwards changes to script callbacks, the VPN service
     * and Flutter.
     */
    public class NetworkchangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.networkchange")) {
                int type = intent.getIntExtra("type", 0);
                logger.info("BroadcastReceiver : " + type);
                // Only a connected type that differs from the last one triggers the native
                // refresh. lastNetType is updated below whatever the type, so Wi-Fi(2) → none(0) →
                // Wi-Fi(2) refreshes again on reconnect, while a repeated 2 → 2 does not.
                if (type > 0) {
                    if (type != lastNetType) {
                        doJsFunction("onNetworkChange", "" + type);

                        setGlp2pMacAndIp();
                        NodeBabyLinkService nodeBabyLinkService = NodeBabyLinkService.vpnService;
                        if (nodeBabyLinkService != null) {
                            nodeBabyLinkService.onNetworkChanged();
                        }
                    }


                }
                //设置最后的网络
                lastNetType = type;

                // The Dart event carries the new type even when it is 0 or unchanged, so Flutter
                // sees every broadcast while only real changes reach the native side.
                if (eventSink != null) {
                    Log.i("onNetworkChange", "eventSink");
                    Map<String, Object> argmap = new HashMap<String, Object>(){{
                        put("eventType", "onNetworkChange");
                        put("data", lastNetType);
                        put("timestamp", System.currentTimeMillis());
                    }};
                    eventSink.success(argmap);
                }
            }
        }
    }

    public class ServiceNeedBroadcastReceiver extends BroadcastReceiver {
        private ServiceNeedBroadcastReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * The UUID reported to Flutter is the Android ID held by MainApplication; initGlp2pWithPid
     * uses the same value as the local pid when none is supplied.
     */
    public String getUUID(){
        String uuid = this.app.getAndroidId();
        this.logger.info("getUUID : " + uuid);
        return uuid;
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content view is set, and super.onCreate
        // is where Flutter attaches its content, so this line must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Utils.setTopStatusBarColor(this, "#FFFFFF", "dark");
        Utils.setNavigationBarColor(this, "#F6F3FF");

        // Assumes MainApplication is this app's Application class; the cast throws otherwise.
        this.app = (MainApplication) this.getApplication();
        this.mappingCache = MappingCache.getIntance();
        this.userInfo = new UserInfo(this);
        this.thisContext = this;

        // The WeChat handle must exist before Dart can call wechatLogin; initGlp2pWithPid repeats
        // this setup.
        initWxSDK();
        initWxBroadcast();

        String device = Utils.getDeviceName();
        Log.i("getDeviceName",device);
        nodeBabyLinkService = new NodeBabyLinkService();
        // The service instance is given the external files directory and the device name;
        // setGlp2pMacAndIp and SetVersion later use this same instance.
        nodeBabyLinkService.initServ(this.getExternalFilesDir(null), device);


        logger.info("JdxbVpnService Start VPN...");
        IntentFilter vpnstate = new IntentFilter();
        vpnstate.addAction("com.brivarex.android.jdxb.VPN_STATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // localVpnStateReceiver clears waitForLocalVpnStart when a VPN_STATE broadcast reports
            // running=true. From API 33 it is registered as exported.
            registerReceiver(localVpnStateReceiver, vpnstate, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(localVpnStateReceiver, vpnstate);
        }

        //检查当前网络
        int startNetType = this.getCurrentNetworkType(this);
        // lastNetType is still 0 here, so any connected starting type counts as a change.
        // setGlp2pMacAndIp returns early at this point because initGlp2p cannot have run yet.
        handleNetworkChange(startNetType);
        // Assigned after the call because handleNetworkChange compares the new type with the old
        // value.
        this.lastNetType = startNetType;
        //网络变化服务
        NetworkchangeBroadcastReceiver receiver = new NetworkchangeBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("action.networkchange");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is not exported, so only this app's own network-change
            // broadcasts reach it.
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        LocalReq.getInstance().checkLocalApi();

        waitForLocalVpnPremisson = false;
        // registerForActivityResult must be called while the activity is being created, before it
        // is started, which is why the VPN consent launcher is set up here. A
        // MainActivityCallbacks for this activity receives the outcome.
        vpnServiceResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallbacks(this));
        // Must be assigned before setupVpnStatusReceiver, which registers its receiver through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setupVpnStatusReceiver();

        nodeBabyLinkService.SetVersion(this.app.getAppVersion());
    }

    /**
     * Maps the active network to a code: Wi-Fi 2, mobile 1, Ethernet 3, any other connected type
     * 4. It returns 0 when there is no ConnectivityManager or no active network.
     */
    private int getCurrentNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return 2;
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return 1;
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    return 3;
                }
                return 4;
            }
        }
        return 0;
    }

    /**
     * Same change rule as NetworkchangeBroadcastReceiver, but it leaves lastNetType alone; the
     * caller assigns it afterwards. It always posts the type to Flutter when a sink exists.
     */
    private void handleNetworkChange(int type) {
        logger.info("Initial network type: " + type);
        if (type > 0 && type != lastNetType) {
            doJsFunction("onNetworkChange", "" + type);
            setGlp2pMacAndIp();
            NodeBabyLinkService coreServ = NodeBabyLinkService.vpnService;
            if (coreServ != null) {
                coreServ.onNetworkChanged();
            }
        }
        if (eventSink != null) {
            Map<String, Object> argmap = new HashMap<String, Object>();
            argmap.put("eventType", "onNetworkChange");
            argmap.put("data", type);
            argmap.put("timestamp", System.currentTimeMillis());
            eventSink.success(argmap);
        }
    }

    /**
     * The only place screenReceiver is assigned; onDestroy unregisters it only when it is
     * non-null, so an activity that never called this skips the unregister.
     */
    private void registerKeepReceiver() {
        screenReceiver = new ScreenReceiver();
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(screenReceiver, screenFilter);
    }

    /**
     * Schedules ToolJobService under job id 1; scheduling again with the same id replaces any
     * pending job with that id.
     */
    private void scheduleService() {
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(1, new ComponentName(this, ToolJobService.class)).build());
    }

    @SuppressLint({"MissingSuperCall", "GestureBackNavigation"})
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After super.onDestroy and the screen-receiver cleanup, the whole process is killed, so
     * anything still running in this process ends with the activity.
     */
    @Override
    public void onDestroy() {
        logger.info("MainActivity : onDestroy");
        super.onDestroy();
        if (screenReceiver!=null){
            this.unregisterReceiver(screenReceiver);
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Keeps the screen on whenever the activity is in front, so a stopKeepScreenOn from Dart lasts
     * only until the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger.info("activity : onResume");
        doJsFunction("onAppResume", "");
        // 让手机屏幕不休眠
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Clears the keep-screen-on flag whenever the activity leaves the foreground, which also
     * undoes a startKeepScreenOn from Dart.
     */
    @Override
    public void onPause() {
        super.onPause();
        logger.info("activity : onPause");
        doJsFunction("onAppPause", "");
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        logger.info("MainActivity : onStop");
        super.onStop();
    }

    /*
     *   图像自动备份
     *
     */

    public void initImageBackup(String pid, boolean cacheOnly,
                                MethodCall call, MethodChannel.Result result) {
        // Proceeds only when the isFirstIn flag in first_pref is true, which is also its default
        // when the key is absent. It then checks storage permission, points backupHelper at the
        // pid if needed and replies from the helper's callback.
        this.preferences = this.getSharedPreferences("first_pref", MODE);
        Boolean isFirstIn = this.preferences.getBoolean("isFirstIn", true);
        if (isFirstIn) {
            // 检查当前权限是否可用
            boolean hasPermission = Utils.verifyStoragePermissions(this, eventSinkShowPermissionTips);
            if (hasPermission) {
                // Example: backup_remote_pid null or "p1" with pid "p2" calls setRemoteHost("p2",
                // ""); with pid "p1" the host already set by imageBackupSetHost is kept.
                if (this.backup_remote_pid == null || !this.backup_remote_pid.equals(pid)) {
                    backupHelper.setRemoteHost(pid, "");
                }
                backupHelper.initImageBackup(cacheOnly, new FileBackupCallByJs.StringCallback() {
                    @Override
                    public void onResult(String str) {
                        logger.info("imageBackupAlbums : " + str);
                        result.success(str);
                    }
                });
            } else {
                // Without storage permission the call fails with error code "initImageBackup" and
                // backupHelper is not touched.
                result.error("initImageBackup", "no storage permission", null);
            }
        }
    }

    public void initVideoBackup(String pid,boolean cacheOnly,
                                MethodCall call, MethodChannel.Result result){
        // Same flow as initImageBackup, for videos: same preference flag and permission check,
        // backupHelper.initVideoBackup, and error code "videoBackupAlbums".
        this.preferences = this.getSharedPreferences("first_pref", MODE);
        Boolean isFirstIn = this.preferences.getBoolean("isFirstIn", true);
        if (isFirstIn) {
            // 检查当前权限是否可用
            boolean hasPermission = Utils.verifyStoragePermissions(this, eventSinkShowPermissionTips);
            if (hasPermission) {
                if (this.backup_remote_pid == null || !this.backup_remote_pid.equals(pid)) {
                    backupHelper.setRemoteHost(pid, "");
                }
                backupHelper.initVideoBackup(cacheOnly,new FileBackupCallByJs.StringCallback() {
                    @Override
                    public void onResult(String str) {
                        result.success(str);
                    }
                });
            } else {
                result.error("videoBackupAlbums", "no storage permission", null);
            }
        }
    }

    public void requestPhotoPermissions(MethodCall call,MethodChannel.Result new_result){
        // The stored result is answered later in onRequestPermissionsResult, not here; this method
        // only asks Utils to request the permissions.
        photoPermissionsCallback = new_result;
        Utils.requestStoragePermissions(this, eventSinkShowPermissionTips);
    }

    public void photoPermissions(MethodCall call,MethodChannel.Result result){
        // A plain check that replies true or false at once and never shows a prompt;
        // requestPhotoPermissions is the path that asks the user.
        boolean hasPermission = Utils.checkStoragePermissions(this);
        if(hasPermission){
            result.success(true);
        }else{
            result.success(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logger.info("PermissionsResult : " + permissions.toString());

        // 隐藏提示
        if (eventSinkHidePermissionTips != null) {
            Log.i("onShowPermissionTips", "");
            // Every permission result, whatever its request code, sends onHidePermissionTips with
            // the code as a string, for example "1001", when a sink exists.
            Map<String, Object> argmap = new HashMap<String, Object>();
            argmap.put("eventType", "onHidePermissionTips");
            argmap.put("data", requestCode + "");
            argmap.put("timestamp", System.currentTimeMillis());
            eventSinkHidePermissionTips.success(argmap);
        }


        // Re-checks the current storage permission state instead of reading grantResults, and
        // replies true or false. Any exception during the check replies false. The callback is
        // nulled after its one reply.
        if (requestCode == NODE_BABY_LINK_SERVICE_REQUEST_CODE) {
            try {
                boolean hasPermission = Utils.checkStoragePermissions(this);
                if(hasPermission){
                    if(photoPermissionsCallback!=null){
                        photoPermissionsCallback.success(true);
                        photoPermissionsCallback = null;
                    }

                }else{
                    if(photoPermissionsCallback!=null){
                        photoPermissionsCallback.success(false);
                        photoPermissionsCallback = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(photoPermissionsCallback!=null){
                    photoPermissionsCallback.success(false);
                    photoPermissionsCallback = null;
                }
            }
        }
    }

    /**
     * Adds a route on the running VPN service from the UI thread; it does nothing when
     * NodeBabyLinkService.vpnService is null. RouteInfo takes dstip before srcip, so from
     * doSetTunxxInfo the remoteip lands second and the localip third.
     */
    public void setTunxxInfo(final String pid, final String srcip, final String dstip, final int srcprefxin, final String name) {
        logger.info("setTunxxInfo : " + pid + srcip
                + dstip + Integer.toString(srcprefxin) + name);
        this.runOnUiThread(new Runnable() {
            public void run() {
                NodeBabyLinkService coreServ = NodeBabyLinkService.vpnService;
                if (coreServ != null) {
                    NodeBabyLinkService.RouteInfo routeInfo =
                            new NodeBabyLinkService.RouteInfo(pid, dstip, srcip, srcprefxin, name);
                    coreServ.AddRoute(routeInfo);
                }
            }
        });
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // GeneratedPluginRegistrant registers the app's Flutter plugins. Then one method channel
        // and six event channels are bound to the engine's binary messenger.
        super.configureFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // Method calls go to a MainActivityCallbacks for this activity; handleMethodCall, reached
        // through dispatchMethodCall, holds the name dispatch.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), FLUTTER_METHOD_CHANNEL)
                .setMethodCallHandler(new MainActivityCallbacks(this));

        eventChannel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), FLUTTER_EVENT_CHANNEL);
        // Same pattern for all six channels: onListen stores the sink and onCancel nulls it, so
        // the senders' null checks tell whether Dart is listening.
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSinkParam) {
                Log.i("eventChannel", "onListen");
                eventSink = eventSinkParam;
            }

            @Override
            public void onCancel(Object o) {
                Log.i("eventChannel", "onCancel");
                eventSink = null;
            }
        });

        eventChannelProgress = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), FLUTTER_EVENT_CHANNEL_PROGRESS);
        eventChannelProgress.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSinkProgressParam) {
                Log.i("eventChannelProgress", "onListen");
                eventSinkProgress = eventSinkProgressParam;
            }

            @Override
            public void onCancel(Object o) {
                Log.i("eventChannelProgress", "onCancel");
                eventSinkProgress = null;
            }
        });

        eventChannelComplete = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), FLUTTER_EVENT_CHANNEL_COMPLETE);
        eventChannelComplete.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSinkCompleteParam) {
                Log.i("eventChannelComplete", "onListen");
                eventSinkComplete = eventSinkCompleteParam;
            }

            @Override
            public void onCancel(Object o) {
                Log.i("eventChannelComplete", "onCancel");
                eventSinkComplete = null;
            }
        });

        eventChannelVPN = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), FLUTTER_EVENT_CHANNEL_VPN);
        eventChannelVPN.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSinkCompleteParam) {
                Log.i("eventChannelComplete", "onListen");
                eventSinkVPN = eventSinkCompleteParam;
            }

            @Override
            public void onCancel(Object o) {
                Log.i("eventChannelComplete", "onCancel");
                eventSinkVPN = null;
            }
        });

        eventChannelShowPermissionTips = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), FLUTTER_EVENT_SHOW_PERMISSION_TIPS);
        eventChannelShowPermissionTips.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSinkCompleteParam) {
                Log.i("eventChannelComplete", "onListen");
                eventSinkShowPermissionTips = eventSinkCompleteParam;
            }

            @Override
            public void onCancel(Object o) {
                Log.i("eventChannelComplete", "onCancel");
                eventSinkShowPermissionTips = null;
            }
        });

        eventChannelHidePermissionTips = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), FLUTTER_EVENT_HIDE_PERMISSION_TIPS);
        eventChannelHidePermissionTips.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSinkCompleteParam) {
                Log.i("eventChannelComplete", "onListen");
                eventSinkHidePermissionTips = eventSinkCompleteParam;
            }

            @Override
            public void onCancel(Object o) {
                Log.i("eventChannelComplete", "onCancel");
                eventSinkHidePermissionTips = null;
            }
        });
    }

    /**
     * Only writes the function name and parameter to the log; no script is run here, so every
     * caller's script notification ends in this log line.
     */
    public void doJsFunction(String function, String param) {
        logger.info("doJsFunction : " + function + ":" + param);
    }

    /**
     * Like doJsFunction, only logs; toString serialises the whole payload into the log line, and a
     * null object throws.
     */
    public void doJsFunctionJSONObject(String function, JSONObject object) {
        logger.info("doJsFunctionJSONObject : " + function + ":" + object.toString());
    }

    public void doJsFunctionJSONArray(String function, JSONArray array) {
        logger.info("doJsFunctionJSONArray : " + function + ":" + array.toString());
    }

    /**
     * Opens the permission settings page and replies "" at once, without waiting for the user to
     * return.
     */
    public void goPermissionsSetting(MethodCall call,MethodChannel.Result result) {
        PermissionPageManagement page = new PermissionPageManagement();
        page.goToSetting(this);
        result.success("");
    }

    // 微信登录
    public void wechatLogin(MethodChannel.Result result) {
        // Stores result for wxReceiver, which answers it on WX_LOGIN_SUCCESS with the profile
        // fields. The request itself is sent from the UI thread.
        Log.i("WeChat", "wechatLogin called from Flutter");
        
        // 保存回调
        loginResult = result;
        
        this.runOnUiThread(new Runnable() {
            public void run() {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // An empty state marks the plain login flow; wechatLoginCode sends "code" instead.
                req.state = "";
                
                api.sendReq(req);
                loginCodeResult = null; // 清除获取code的回调
            }
        });
    }

    // 微信登录
    public void wechatLoginCode(MethodChannel.Result result) {
        // Stores result for wxReceiver, which answers it on WX_LOGIN_CODE with just the code. It
        // uses the same scope as wechatLogin.
        Log.i("WeChat", "wechatLoginCode called from Flutter");
        
        // 保存回调
        loginCodeResult = result;
        
        this.runOnUiThread(new Runnable() {
            public void run() {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The "code" state marks this flow as distinct from wechatLogin's empty state.
                req.state = "code";
                
                // 发送请求
                api.sendReq(req);
                loginResult = null; // 清除登录回调
            }
        });
    }

    // 获取网络路由信息
    @SuppressLint("MissingPermission")
    private void handleGetAllNetworkRoutes(MethodChannel.Result result) {
        try {
            // 使用NetworkRouteHelper获取路由信息
            List<NetworkRouteHelper.NetworkRouteInfo> routes =
                NetworkRouteHelper.getAllNetworkRoutesComplete(this);

            // 转换为Map格式，跳过tun接口
            List<Map<String, Object>> routeList = new ArrayList<>();
            for (NetworkRouteHelper.NetworkRouteInfo route : routes) {
                // indexOf("tun") != 0 drops only names that start with "tun": "tun0" is skipped,
                // while "wlan0" and "mytun" are kept.
                if (route.interfaceName.indexOf("tun") != 0) {
                    routeList.add(route.toMap());
                }
            }

            // 构建返回结果
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("routes", routeList);
            response.put("timestamp", System.currentTimeMillis());

            // Both outcomes reply through success. Callers tell them apart by the "success" key;
            // on error, "routes" is an empty string rather than a list.
            result.success(response);

        } catch (Exception e) {
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", e.getMessage());
            errorResponse.put("routes", "");

            result.success(errorResponse);
        }
    }

    /**
     * Returns the provider's display name from the first row. It returns null when there is no
     * row, the value is null, or the query throws; a null cursor also ends in that catch. A
     * RuntimeException thrown while closing is passed on.
     */
    public String getFileName(Uri uri) {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{"_display_name"},
                    null, null, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return null;
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (RuntimeException rethrown) {
                    throw rethrown;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Treats a package as installed when PackageManager resolves it; NameNotFoundException yields
     * false.
     */
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) { }
        return false;
    }

    /**
     * Returns false when the package has no launch intent or no activity handles it, and true once
     * the launch intent has been started.
     */
    public boolean openAppWithPackageName(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) { }

        return false;
    }

    public void getAppVersion(MethodCall call,MethodChannel.Result result){
        // Replies with MainApplication's version string; onCreate passes the same value to the VPN
        // service.
        String version = this.app.getAppVersion();
        logger.info("getAppVersion : "+version);
        result.success(version);
    }

    public void getAppChan(MethodCall call,MethodChannel.Result result){
        String chan = this.app.getChan();
        logger.info("getAppChan : "+chan);
        result.success(chan);
    }

    public void doGetNetworkType(MethodChannel.Result result){
        //返回当前网络
        try {
            JSONObject obj = new JSONObject();
            // Replies with the last recorded type as JSON, for example {"type":2} on Wi-Fi, using
            // the codes from getCurrentNetworkType.
            obj.put("type", this.lastNetType);
            result.success(obj.toString());
        } catch (JSONException e) {
            Log.e("doGetNetworkType", "JSONException: " + e.getMessage());
        }
    }

    public void doImageBackupSetHost(MethodCall call,MethodChannel.Result result){
        logger.info("doImageBackupSetHost : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            // A non-String "host" or "pid" throws ClassCastException, which is caught and reported
            // through BackupUtil.sendError.
            String host = (String)args.get("host");
            String pid = (String)args.get("pid");
            logger.info("doImageBackupSetHost : "+host+" pid:"+pid);
            this.imageBackupSetHost(pid,host,result);
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "doImageBackupSetHost", null);
        }
    }
    /**
     * Records the pid for the backup_remote_pid check, points the V1 helper at the pid with an
     * empty host, and points the V2 helper at the pid and host. The reply comes from the V2
     * helper's callback.
     */
    public void imageBackupSetHost(String pid,String host,MethodChannel.Result result){
        this.backup_remote_pid = pid;
        Log.i("imageBackupSetHost", "remote_pid: " + pid);
        backupHelper.setRemoteHost(pid, "");
        backupHelperV2.setRemoteHost(pid,host, new FileBackupCallByJsV2.StringCallback() {
            @Override
            public void onResult(String str) {
                BackupUtil.sendResult(str, result);
            }
        });
    }

    public void doImageBackupStart(MethodCall call,MethodChannel.Result result){
        logger.info("doImageBackupStart : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            List albumslist = (List)call.argument("albums");
            String[] empty = new String[0];
            // Converts the Dart list to a String array; a missing list becomes an empty array,
            // which imageBackupStart turns into null.
            String[] all_albums = albumslist != null ? (String[]) albumslist.toArray(new String[0]) : empty;
            Object typeobj = args.get("type");
            // Dart ints that fit in 32 bits arrive as Integer. A larger value arrives as Long,
            // fails this cast and is reported through sendError; a missing type means 0.
            int type = typeobj != null ? (int)typeobj : 0;
            this.imageBackupStart(all_albums,type,call,result);
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "doImageBackupStart", null);
        }
    }

    public void doMapping(MethodCall call,MethodChannel.Result result){
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String pid = (String)args.get("pid");
            String ip = (String)args.get("ip");
            Object portobj = args.get("port");
            // port, listenPort and rule default to 0 when absent; each must arrive as an Integer
            // or the cast fails into sendError.
            int port = portobj != null ? (int)portobj : 0;
            Object lisenportobj = args.get("listenPort");
            int lisenport = lisenportobj != null ? (int)lisenportobj : 0;
            Object ruleobj = args.get("rule");
            int rule = ruleobj != null ? (int)ruleobj : 0;
            this.mapping(pid,ip,port,lisenport,rule,call,result);
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "doMapping", null);
        }
    }

    public void mapping(String pid, String ip, int port, int listenPort, int rule, MethodCall call,MethodChannel.Result result){
        logger.info("glp2p : mapping "+ip+":"+port+",rule:"+rule+",pid:"+pid);
        // A successful addMapping replies through BackupUtil.sendResult. An error replies with the
        // int 0 through success, so Dart tells failure apart by the reply's type and value rather
        // than by an error.
        LocalReq.getInstance().addMapping(pid, ip, port, rule, listenPort,new LocalReq.LocalReqCallback() {
            @Override
            public void onSuccess(String res) {
                BackupUtil.sendResult(res, result);
            }
            @Override
            public void onError(String message) {
                result.success(0);
            }
        });
    }

    public void imageBackupStart(String[] albums,int type,MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupStart : "+Arrays.toString(albums));
        // An empty album list is passed as null, while ["Camera"] is passed as-is. The first
        // callback carries progress and the second carries completion.
        backupHelper.imageBackupStart(albums.length<=0?null:albums,type,new FileBackupCallByJs.StringCallback(){
            @Override
            public void onResult(final String res) {
                // EventSink calls must run on the platform thread, so each helper callback is
                // moved onto the UI thread before the event is sent.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i("onBackupProgress",res);
                        if(eventSinkProgress!=null){
                            Log.i("onBackupProgress","eventSink");
                            Map<String, Object> argmap = new HashMap<String, Object>(){{
                                put("eventType", "onBackupProgress");
                                put("data", res);
                                put("timestamp", System.currentTimeMillis());
                            }};
                            eventSinkProgress.success(argmap);
                        }
                    }
                });
            }
        },new FileBackupCallByJs.StringCallback(){
            @Override
            public void onResult(final String res) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i("onBackupCompleted",res);
                        if(eventSinkComplete!=null){
                            Log.i("onBackupCompleted","eventSink");
                            Map<String, Object> argmap = new HashMap<String, Object>(){{
                                put("eventType", "onBackupCompleted");
                                put("data", res);
                                put("timestamp", System.currentTimeMillis());
                            }};
                            eventSinkComplete.success(argmap);
                        }
                    }
                });
            }
        });

        // Replies "" right after the start is requested. Progress and completion arrive later only
        // as events on the progress and complete channels.
        result.success("");
    }

    public void initGlp2p(MethodCall call,MethodChannel.Result result){
        logger.info("initGlp2p : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String pid = (String)args.get("pid");
            // 在主线程中初始化Glp2p
            this.runOnUiThread(new Runnable() {
                public void run() {
                    initGlp2pWithPid(pid);
                    result.success("");
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "initGlp2p", null);
        }
    }





    public void doSetTunxxInfo(MethodCall call,MethodChannel.Result result){
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String pid = (String)args.get("pid");
            String localip = (String)args.get("localip");
            String remoteip = (String)args.get("remoteip");
            String domain = (String)args.get("domain");
            Object prefixobj = args.get("prefix");
            int prefix = prefixobj != null ? (int)prefixobj : 0;
            // Replies "" right after posting the route to the UI thread, before it is added and
            // even when no VPN service is running.
            this.setTunxxInfo(pid,localip,remoteip,prefix,domain);
            result.success("");
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "doSetTunxxInfo", null);
        }
    }

    public void doGetUUID(MethodChannel.Result result){
        //返回当前uuid
        try {
            // Replies with {"uuid": …} built from the Android ID; a JSONException is only logged.
            String uuid = this.getUUID();
            JSONObject obj = new JSONObject();
            obj.put("uuid", uuid);
            result.success(obj.toString());
        } catch (JSONException e) {
            Log.e("doGetUUID", "JSONException: " + e.getMessage());
        }
    }

    public void doSendHttpRequest(MethodCall call,MethodChannel.Result result){
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String url = (String)args.get("url");
            String method = (String)args.get("method");
            String headers = (String)args.get("headers");
            String body = (String)args.get("body");
            // Every argument may be null; sendHttpRequest defaults the method and skips absent
            // headers and body.
            this.sendHttpRequest(url,method,headers,body,call,result);
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupSetRootDir", null);
        }
    }

    public void imageBackupScanRecordClear(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupScanRecordClear : ");
        // The V2 handlers share one pattern: parse the arguments, call the matching backupHelperV2
        // method and reply from its callback. Parse errors thrown before that call are turned into
        // sendError replies.
        backupHelperV2.scanRecordClear(new FileBackupCallByJsV2.StringCallback(){
            @Override
            public void onResult(final String res) {
                logger.info("imageBackupScanRecordClear请求结果 : " + res);
                BackupUtil.sendResult(res, result);
            }
        });
    }

    public void imageBackupScanRecordAdd(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupScanRecordAdd : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            // The items value is passed to the helper unchanged as one string.
            String items = (String)args.get("items");
            backupHelperV2.scanRecordAdd(items, new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupScanRecordAdd请求结果 : " + res);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupScanRecordAdd", null);
        }
    }

    public void imageBackupSetEnableWifiOnly(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupSetEnableWifiOnly1 : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            Object enableobj = args.get("enable");
            // Sent to the helper as an int; a missing value means 0.
            int enable = enableobj != null ? (int)enableobj : 0;
            backupHelperV2.setEnableWifiOnly(enable,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupSetEnableWifiOnly2 : " + res);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupSetEnableWifiOnly", null);
        }
    }

    public void imageBackupSetRootDir(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupSetRootDir : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String dir = (String)args.get("dir");
            backupHelperV2.setRemoteRoot(dir, new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupSetRootDir请求结果 : " + res);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupSetRootDir", null);
        }
    }

    public void imageBackupGetRootDir(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupGetRootDir : ");
        backupHelperV2.getRemoteRoot(new FileBackupCallByJsV2.StringCallback(){
            @Override
            public void onResult(final String res) {
                // Replies with the helper's raw string instead of going through
                // BackupUtil.sendResult.
                result.success(res);
            }
        });
    }

    public void imageBackupSetDir(MethodCall call,MethodChannel.Result result){
        Log.d("imageBackupSetDir", "");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String dir = (String)args.get("dir");
            backupHelperV2.setRemoteDir(dir, new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupSetDir", null);
        }
    }

    public void imageBackupGetDir(MethodCall call,MethodChannel.Result result){
        backupHelperV2.getRemoteDir(new FileBackupCallByJsV2.StringCallback(){
            @Override
            public void onResult(final String res) {
                result.success(res);
            }
        });
    }

    public void imageBackupSetEnableBackup(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupSetEnableBackup : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            Object enableobj = args.get("enable");
            int enable = enableobj != null ? (int)enableobj : 0;
            backupHelperV2.setEnableBackup(enable,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupSetEnableBackup", null);
        }
    }

    public void imageBackupGetEnableWifiOnly(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupGetEnableWifiOnly : ");
        try{
            backupHelperV2.getEnableWifiOnly(new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupGetEnableWifiOnly : " + res);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupGetEnableWifiOnly", null);
        }
    }

    public void imageBackupGetEnableBackup(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupGetEnableBackup : ");
        try{
            backupHelperV2.getEnableBackup(new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupGetEnableBackup : " + res);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupGetEnableBackup", null);
        }
    }

    public void imageBackupSetStartDate(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupSetStartDate : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            Object startdateobj = args.get("startdate");
            // The start date must fit in a Java int. A Dart value above 2147483647 arrives as a
            // Long, fails the cast and is reported through sendError.
            int startdate = startdateobj != null ? (int)startdateobj : 0;
            logger.info("setStartDate"+String.valueOf(startdate));
            backupHelperV2.setStartDate(startdate,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupSetStartDate : " + res);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupSetStartDate", null);
        }
    }

    public void imageBackupSetMaxConcurrent(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupSetMaxConcurrent : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            Object concurrencyobj = args.get("concurrency");
            int concurrency = concurrencyobj != null ? (int)concurrencyobj : 0;
            backupHelperV2.setMaxConcurrent(concurrency,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupSetMaxConcurrent : " + res);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupSetMaxConcurrent", null);
        }
    }

    public void imageBackupGetMaxConcurrent(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupGetMaxConcurrent : ");
        try{
            backupHelperV2.getMaxConcurrent(new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupGetMaxConcurrent : " + res);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupGetMaxConcurrent", null);
        }
    }

    public void imageBackupSetRateLimit(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupSetRateLimit : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            Object limitobj = args.get("limit");
            int limit = limitobj != null ? (int)limitobj : 0;
            backupHelperV2.setRateLimit(limit,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupSetRateLimit : " + res);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupSetRateLimit", null);
        }
    }

    public void imageBackupOnNetworkChanged(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupOnNetworkChanged : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            Object networkTypeobj = args.get("networkType");
            int networkType = networkTypeobj != null ? (int)networkTypeobj : 0;
            backupHelperV2.onNetworkChanged(networkType,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupOnNetworkChanged : " + res);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupOnNetworkChanged", null);
        }
    }

    public void imageBackupGetPendingFiles(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupGetPendingFiles : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            Object typeobj = args.get("type");
            int type = typeobj != null ? (int)typeobj : 0;
            backupHelperV2.getPendingFiles(type,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    result.success(res);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupGetPendingFiles", null);
        }
    }

    /**
     * Reads the version from the V1 helper, unlike the surrounding V2 handlers.
     */
    public void imageBackupGetVer(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupGetVer : ");
        backupHelper.getRemoteVersion(new FileBackupCallByJs.StringCallback(){
            @Override
            public void onResult(final String res) {
                logger.info("imageBackupGetVer : " + res);
                result.success(res);
            }
        });
    }

    public void imageBackupGetUploadSpeed(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupGetUploadSpeed : ");
        try{
            backupHelperV2.getUploadSpeed(new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    // The helper's string is sent as a long, so "2048" arrives in Dart as the
                    // integer 2048.
                    result.success(Long.parseLong(res));
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupGetUploadSpeed", null);
        }
    }

    public void imageBackupResumeUpload(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupResumeUpload : ");
        try{
            backupHelperV2.resumeUpload(new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupResumeUpload", null);
        }
    }

    public void imageBackupPauseUpload(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupPauseUpload : ");
        try{
            backupHelperV2.pauseUpload(new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupPauseUpload", null);
        }
    }

    public void imageBackupCancelUpload(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupCancelUpload : ");
        try{
            backupHelperV2.cancelUpload(new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupCancelUpload", null);
        }
    }

    public void imageBackupUploadonProgressStatus(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupUploadonProgressStatus : ");
        try{
            backupHelperV2.uploadonProgressStatus(new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    result.success(res);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupUploadonProgressStatus", null);
        }
    }

    public void imageBackupCheckHost(MethodCall call,MethodChannel.Result result){
        backupHelperV2.testRemoteHost(new FileBackupCallByJsV2.StringCallback(){
            @Override
            public void onResult(final String res) {
                result.success(res);
            }
        });
    }

    public void imageBackupTestHostWithPid(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupTestHostWithPid : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String pid = (String)args.get("pid");
            backupHelperV2.testRemoteHostWithPid(pid,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    result.success(res);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupTestHostWithPid", null);
        }
    }

    public void imageBackupSetHostTest(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupSetHostTest : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String host =(String)args.get("host");
            String pid =(String)args.get("pid");
            logger.info("imageBackupSetHostTest : "+host+" pid:"+pid);
            backupHelperV2.setRemoteHostByTest(pid,host,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupSetHostTest", null);
        }
    }

    public void setLogFile(MethodCall call,MethodChannel.Result result){
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            // Stores the log path used by uploadLogFile; a missing path stores null, which is
            // logged as "".
            nblinkLogPath = (String)args.get("path");
            Log.i("setLogFile", nblinkLogPath==null?"":nblinkLogPath);
            result.success("");
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "setLogFile", null);
        }
    }

    public void uploadLogFile(MethodCall call,MethodChannel.Result result){
        // Uses local_pid when non-empty and the Android ID otherwise. It replies
        // {"ret":0,"msg":""} on success and {"ret":1,"msg":message} on failure.
        LogUpload.uploadLogFile(local_pid!=null&&local_pid.length()>0?local_pid:app.getAndroidId(),nblinkLogPath, new LogUpload.UploadCallback() {
            @Override
            public void onSuccess() {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("ret", 0);
                    obj.put("msg", "");
                    result.success(obj.toString());
                } catch (JSONException e) {
                    Log.e("uploadLogFile", "JSONException: " + e.getMessage());
                }
               
            }

            @Override
            public void onFailure(String message) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("ret", 1);
                    obj.put("msg", message);
                    result.success(obj.toString());
                } catch (JSONException e) {
                    Log.e("uploadLogFile", "JSONException: " + e.getMessage());
                }
            }
        });
    }

    public void startVPN(MethodCall call,MethodChannel.Result result){
        logger.info("startVPN : ");
        this.runOnUiThread(new Runnable() {
            public void run() {
                // States 1 (starting) and 2 (started) block a repeat start. From 0 or 3 a new
                // start runs, so after a stop or an error Dart can simply call startVPN again. The
                // reply is sent at once, before consent or startup.
                if(vpnState!=1&&vpnState!=2){
                    initVPN();
                }else{
                    logger.info("startVPN repeat vpnState"+vpnState);
                }
                result.success("");
            }
        });
    }

    /**
     * True while the VPN consent screen is shown, so a second startVPN does not launch another
     * consent screen; onVpnPermissionResult clears it.
     */
    private boolean waitForLocalVpnPremisson;

    private ActivityResultLauncher<Intent> vpnServiceResultLauncher;

    private boolean isVpnStart = false;

    /**
     * 0 never started, 1 starting, 2 started, 3 stopped or failed. setVpnState updates it and
     * pushes each change to Dart.
     */
    private int vpnState = 0;
    private void initVPN() {
        prepareVpnService();
    }

    /**
     * VpnService.prepare returns an intent only when the user still has to grant consent. Null
     * means consent already exists, so the service starts at once.
     */
    private void prepareVpnService() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            if (!waitForLocalVpnPremisson) {
                waitForLocalVpnPremisson = true;
                vpnServiceResultLauncher.launch(intent);
            }
        } else {
            startVpnService();
        }
    }

    /**
     * The waitForLocalVpnStart guard stops a second start while one is in flight. The state goes
     * to 1 before the service is started, so Dart sees "starting" first.
     */
    private void startVpnService() {
        logger.info("VPN : startService");
        if (waitForLocalVpnStart) {
            return;
        }
        waitForLocalVpnStart = true;
        isVpnStart = true;
        vpnState = 1;
        this.setVpnState(vpnState);
        startService(new Intent(this, NodeBabyLinkService.class));
        doJsFunction("onVPNState", "{\"state\":1}");
    }

    /**
     * Set when a start begins. It is cleared by a VPN_STATE broadcast with running=true, by
     * handleVpnStartFailure, or by the results for request codes 5 and 14.
     */
    private boolean waitForLocalVpnStart;

    /**
     * Consent granted starts the service; any other result code, such as the user cancelling,
     * records the failure as state 3.
     */
    private void onVpnPermissionResult(ActivityResult result) {
        waitForLocalVpnPremisson = false;
        if (result.getResultCode() == RESULT_OK) {
            startVpnService();
        } else {
            handleVpnStartFailure();
        }
    }

    /**
     * Resets the start guards so a later startVPN can try again, and reports state 3 to Dart.
     */
    private void handleVpnStartFailure() {
        waitForLocalVpnStart = false;
        isVpnStart = false;
        vpnState = 3;
        this.setVpnState(vpnState);
        doJsFunction("onVPNState", "{\"state\":0}");
        logger.info("vpnhandleVpnStartFailure");
    }

    /**
     * Only a running=true report matters; a false or missing extra leaves waitForLocalVpnStart as
     * it is.
     */
    private BroadcastReceiver localVpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("JdxbVpnService : onReceive");
            if ("com.brivarex.android.jdxb.VPN_STATE".equals(intent.getAction())) {
                boolean vpnRunning = intent.getBooleanExtra("running", false);
                if (vpnRunning) {
                    waitForLocalVpnStart = false;
                }
            }
        }
    };
    public void stopVPN(MethodCall call,MethodChannel.Result result){
        logger.info("stopVPN : ");
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Stopping sends the service a "stop" action instead of calling stopService.
                // vpnState is left to the status broadcasts handled in handleVpnStatus.
                Intent stopIntent = new Intent(MainActivity.this, NodeBabyLinkService.class);
                stopIntent.setAction("stop"); // 使用 setAction
                MainActivity.this.startService(stopIntent);
                result.success("");
            }
        });
    }

    public void startTunxx(MethodCall call,MethodChannel.Result result){
        logger.info("startTunxx : ");
        this.runOnUiThread(new Runnable() {
            public void run() {
                NodeBabyLinkService coreServ = NodeBabyLinkService.vpnService;
                if (coreServ != null) {
                    // Replies 0 whether or not a service instance existed to start routing.
                    coreServ.StartRoute();
                }
                result.success(0);
            }
        });
    }

    public void stopTunxx(MethodCall call,MethodChannel.Result result){
        logger.info("stopTunxx : ");
        this.runOnUiThread(new Runnable() {
            public void run() {
                NodeBabyLinkService coreServ = NodeBabyLinkService.vpnService;
                if (coreServ != null) {
                    coreServ.CleanRoute();
                    try {
                        // The static tunnel interface is closed and nulled only when a service
                        // instance exists; an IOException on close is only logged.
                        if(NodeBabyLinkService.vpnInterface != null){
                            NodeBabyLinkService.vpnInterface.close();
                            NodeBabyLinkService.vpnInterface = null;
                        }
                    } catch (IOException e) {
                        Log.i("vpnInterface",e.toString());
                    }
                }
                result.success(0);
            }
        });
    }

    public void getVPNState(MethodCall call,MethodChannel.Result result){
        logger.info("getVPNState : "+vpnState);
        // Replies with the int state code described at the vpnState field.
        result.success(vpnState);
    }

    public void imageBackupAlbums(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupAlbums : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String pid=(String)args.get("pid");
            Object cacheOnlyobj = args.get("cacheOnly");
            // cacheOnly is true only when the argument is present and true; a non-Boolean value
            // fails the cast into sendError.
            boolean cacheOnly = cacheOnlyobj !=null && (boolean)cacheOnlyobj;
            this.initImageBackup(pid,cacheOnly,call,result);
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "initImageBackup", null);
        }
    }

    public void videoBackupAlbums(MethodCall call,MethodChannel.Result result){
        logger.info("videoBackupAlbums : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String pid=(String)args.get("pid");
            Object cacheOnlyobj = args.get("cacheOnly");
            boolean cacheOnly = cacheOnlyobj !=null && (boolean)cacheOnlyobj;
            this.initVideoBackup(pid,cacheOnly,call,result);
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "videoBackupAlbums", null);
        }
    }

    public void imageBackupGetStartDate(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupGetStartDate : ");
        try{
            backupHelperV2.getStartDate(new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("imageBackupGetStartDate : " + res);
                    // Parses the helper's string into a long, so "0" replies 0.
                    result.success(Long.parseLong(res));
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupGetStartDate", null);
        }
    }

    public void imageBackupDiscoverBackupRecord(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupDiscoverBackupRecord : ");
        backupHelperV2.discoverBackupRecord(new FileBackupCallByJsV2.StringCallback(){
            @Override
            public void onResult(final String res) {
                result.success(res);
            }
        });
    }

    public void imageBackupGetFileStatusList(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupGetFileStatusList : ");
        backupHelperV2.getFileStatusList(new FileBackupCallByJsV2.StringCallback(){
            @Override
            public void onResult(final String res) {
                result.success(res);
            }
        });
    }

    public void imageBackupCleanBackupRecord(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupCleanBackupRecord : ");
        backupHelperV2.cleanBackupRecord(new FileBackupCallByJsV2.StringCallback(){
            @Override
            public void onResult(final String res) {
                BackupUtil.sendResult(res, result);
            }
        });
    }

    public void sendHttpRequest(String url,String method,String headers, String body, MethodCall call,MethodChannel.Result result){
        // A null or empty method becomes GET.
        if(method==null||method.isEmpty()||method.length()<=0){
            method="GET";
        }
        logger.info("HttpRequest : sendHttpRequest: "+url+" "+method+" "+headers+" "+body);
        // A new OkHttpClient is built for each call, so no connection pool or settings are shared
        // between requests.
        OkHttpClient client = new OkHttpClient();
        try{
            Headers.Builder h = new Headers.Builder();
            // Headers must be a JSON object string, such as {"A":"1"}. Each key is added with its
            // string value; invalid JSON is printed and the request goes out without headers.
            if(headers != null && !headers.isEmpty() && headers.length() > 0){
                try {
                    JSONObject jsonObject = new JSONObject(headers);
                    Iterator<String> keys = jsonObject.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        h.add(key, jsonObject.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Request.Builder requestBuilder = new Request.Builder().url(url);

            // 为Builder设置Headers
            Headers headersObj = h.build();
            requestBuilder.headers(headersObj);

            // 检查body是否是JSON格式，并相应地构建RequestBody
            if (body != null && !body.isEmpty() && body.length() > 0) {
                // Only a JSON object body is sent as application/json. "[1]" fails the JSONObject
                // parse and goes as text/plain, as does any other non-empty text.
                try {
                    new JSONObject(body); // 解析JSON，不存储到variable
                    // 如果body是JSON
                    requestBuilder.method(method, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));
                } catch (JSONException e) {
                    // 如果body不是JSON，改为使用text/plain
                    requestBuilder.method(method, RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), body));
                }
            } else {
                // OkHttp requires a body for POST, so an empty or null POST body becomes an empty
                // text/plain body. Other methods send none; a GET that does carry a body is
                // rejected by OkHttp and lands in the outer catch.
                if("POST".equals(method)){
                    requestBuilder.method(method, RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), body == null ? "" : body));
                }else{
                    requestBuilder.method(method, null);
                }
            }

            Request request = requestBuilder.build();
            // OkHttp runs these callbacks on its own threads, so each reply is posted to the main
            // looper because Flutter results must be answered on the platform thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    JSONObject object = new JSONObject();
                    try {
                        // A transport failure replies {"code":0,"data":message}. Code 0 never
                        // comes from a real HTTP response, so Dart can use it to spot failures.
                        object.put("code", 0);
                        object.put("data", e.getMessage());
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    String res = object.toString();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            result.success(res);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String strResult = response.body().string();
                    int code = response.code();
                    JSONObject object = new JSONObject();
                    try {
                        // Any HTTP status, 404 and 500 included, replies through success as
                        // {"code":status,"data":body}.
                        object.put("code", code);
                        object.put("data", strResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String res = object.toString();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            result.success(res);
                        }
                    });
                }
            });
        }catch(Exception e){
            // An exception while building the request, such as a malformed URL, also replies code
            // 0 with its message, posted the same way.
            e.printStackTrace();
            JSONObject object = new JSONObject();
            try {
                object.put("code", 0);
                object.put("data", e.getMessage());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            String res = object.toString();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    result.success(res);
                }
            });
        }
    }

    /**
     * 初始化Glp2p
     */
    public void initGlp2pWithPid(String pid){
        // Runs once: later calls return at once, even with a different pid, so the first pid
        // decides local_pid.
        logger.info("initGlp2pWithPid : "+pid);
        if(isInitGlp2p){
            return;
        }
        String id = "";
        // A null or empty pid falls back to the Android ID, which is also stored in AppInfo as the
        // UUID; a given pid is used as-is.
        if(pid!=null&&pid.length()>0){
            id = pid;
            this.local_pid = pid;
        }else{
            id = this.app.getAndroidId();
            AppInfo.getInstance().setUuid(id);
            this.local_pid = id;
        }
        // Set before setGlp2pMacAndIp, which returns early until it is true.
        this.isInitGlp2p = true;
        this.initWxSDK();
        // 初始化然后注册广播
        this.initWxBroadcast();
        
        this.setGlp2pMacAndIp();
        // XInstall is initialised only in the main process, with debug output on.
        if(this.isMainProcess()){
            XInstall.init(this);
            XInstall.setDebug(true);
        }

        // 创建backup实例
        this.backupHelper = new FileBackupCallByJs(this, this.webView, this.local_pid,"", "");
        // Both helpers are built with the resolved local_pid and empty host strings; setRemoteHost
        // later points them at a peer.
        this.backupHelperV2 = new FileBackupCallByJsV2(this, this.webView, this.local_pid,"", "");
    }

    // 检查是否在主进程
    public boolean isMainProcess() {
        // By Android default the main process is named after the package. The method returns false
        // when the ActivityManager, the process list or this pid's entry is missing.
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                return this.getApplicationInfo().packageName.equals(process.processName);
            }
        }
        return false;
    }

    private void setGlp2pMacAndIp() {
        // Does nothing before initGlp2p; afterwards it pushes the current MAC and local IP to the
        // service instance created in onCreate.
        if(!this.isInitGlp2p){
            return;
        }
        String mac = NetworkInfoUtils.getMacAddress(this);
        String localIp = NetworkInfoUtils.getLocalIpAddress(this);

        this.nodeBabyLinkService.setMacAndIp(mac,localIp);
    }

    //选择文件回调
    private void handleFileSelect(Intent intent,String callback){

        // Reads the whole picked file into memory and sends it as Base64. Base64.DEFAULT wraps
        // lines every 76 characters, so the string contains newlines.
        Uri uri = intent.getData();
        String fileName = getFileName(uri);

        try {
            // 读取content并转为base64
            InputStream inputStream = getContentResolver().openInputStream(uri);
            // An IOException while opening or reading is printed and no callback is made.
            byte[] bytes = Utils.readBytes(inputStream);
            String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);

            // 创建对象数据
            JSONObject objData = new JSONObject();
            try {
                objData.put("path", uri.getPath());
                objData.put("fileName", fileName);
                objData.put("base64", base64);
            } catch (JSONException e) {
                logger.info("JSONException : " + e.getMessage());
            }
            logger.info("selectImageCallback : " + objData.toString());

            // 执行callback
            doJsFunction(callback, objData.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleImageOnKitKat(Intent intent,String callback) {
        String imagePath = null;
        Uri uri = intent.getData();
        logger.info("handleImageOnKitKat : " + uri.toString());
        // Resolves a picked image to a file path: document URIs by their document id, content URIs
        // through a query, file URIs directly. An image that cannot be resolved gets a null path
        // and an empty Base64 string.
        if (DocumentsContract.isDocumentUri(this, uri)) {
            //如果时document类型的uri,则通过documentid处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // A media document id such as "image:42" splits into ["image","42"], giving the
                // selection "_id=42".
                String id = docId.split(":")[1];//解析出数字格式id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = Image.getImagePath(this,MediaStore.Images.Media.EXTERNAL_CONTENT_URI,selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A downloads document id is parsed as a long and appended to the public downloads
                // URI; a non-numeric id throws NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),Long.valueOf(docId));
                imagePath = Image.getImagePath(this, contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是content类型的uri，则使用普通方式处理
            imagePath = Image.getImagePath(this,uri,null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            //如果是file类型的uri，直接获取图片路径即可
            imagePath = uri.getPath();
        }
        //根据图片路径转换为base64
        String base64 = "";
        if(imagePath!=null){
            Bitmap image = BitmapFactory.decodeFile(imagePath);
            base64 = Image.bitmapToBase64(image);
        }

        // 创建对象数据
        JSONObject objData = new JSONObject();
        try {
            objData.put("path", imagePath);
            objData.put("base64", base64);
        } catch (JSONException e) {
            logger.info("JSONException : " + e.getMessage());
        }
        logger.info("selectImageCallback : " + objData.toString());

        //  执行js
        doJsFunction(callback, objData.toString());
    }

    //页面返回结果回调
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request codes 2 to 5 and 14 are handled here; any other code goes to super.
        Log.i("onActivityResult","requestCode:"+String.valueOf(requestCode)+"resultCode:"+String.valueOf(resultCode));
        logger.info("onActivityResult : requestCode:"+String.valueOf(requestCode)+"resultCode:"+String.valueOf(resultCode));
        switch (requestCode) {
            case REQUEST_TAKE_PHOTOES:
                if (resultCode == RESULT_OK) {
                    handleImageOnKitKat(intent,selectImageCallback);
                }
                break;
            case REQUEST_TAKE_FILES:
                if (resultCode == RESULT_OK) {
                    
                    handleFileSelect(intent, selectFileCallback);
                }
                break;
            case FILE_CHOOSER_REQUEST_CODE:

                // A pending WebView file chooser is answered with the parsed URIs, or null when
                // cancelled, and then released.
                if (mFilePathCallback != null) {
                    Uri[] results = null;
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    mFilePathCallback.onReceiveValue(results);
                    mFilePathCallback = null;
                }

                break;
            case NODE_BABY_LINK_ERVICE:
                // On success the state jumps straight to 2 instead of 1, and NodeBabyLinkService
                // is started.
                if (resultCode == RESULT_OK) {
                    logger.info("JdxbVpnService : startService");
                    waitForLocalVpnStart = false;
                    isVpnStart = true;
                    vpnState = 2;
                    setVpnState(vpnState);
                    startService(new Intent(this, NodeBabyLinkService.class));
                    doJsFunction("onVPNState", "{\"state\":1}");
                } else {
                    waitForLocalVpnStart = false;
                    isVpnStart = false;
                    vpnState = 3;
                    setVpnState(vpnState);
                    doJsFunction("onVPNState", "{\"state\":0}");
                }
                break;
            case REQUEST_VPN_CODE:
                logger.info("JdxbVpnService : onActivityResult, 14, resultCode: " + resultCode);
                // This code is also passed to super before the local handling.
                super.onActivityResult(requestCode, resultCode, intent);

                if (resultCode == RESULT_OK) {
                    logger.info("JdxbVpnService : startService");
                    waitForLocalVpnStart = false;
                    isVpnStart = true;
                    vpnState = 2;
                    setVpnState(vpnState);
                    startService(new Intent(this, JdxbVpnService.class));
                    doJsFunction("onVPNState", "{\"state\":1}");
                } else {
                    waitForLocalVpnStart = false;
                    isVpnStart = false;
                    vpnState = 3;
                    setVpnState(vpnState);
                    doJsFunction("onVPNState", "{\"state\":0}");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    public void openBrowser(MethodCall call, MethodChannel.Result result) {
        try {
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            String urlString = (String)args.get("url");
            Uri url = Uri.parse(urlString);
            // Opens the URL in whichever app handles ACTION_VIEW for it; when none does, the
            // exception is reported through sendError.
            Intent intent = new Intent(Intent.ACTION_VIEW,url);
            startActivity(intent);
            result.success("");
        } catch (Exception e) {
            e.printStackTrace();
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "openBrowser", null);
        }
    }

    /**
     * Package-level entry points into the private handleMethodCall and onVpnPermissionResult, for
     * callers in the same package.
     */
    static void dispatchMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        activity.handleMethodCall(call, result);
    }

    static void onVpnPermissionResult(MainActivity activity, ActivityResult result) {
        activity.onVpnPermissionResult(result);
    }

    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // Names not listed reply notImplemented. getFilesDir is answered inline, and autoBindPid,
        // openFile and shareFile are handed to Utils along with the result.
        switch (call.method) {
            case "setTunxxInfo":
                this.doSetTunxxInfo(call, result);
                break;

            case "setLogFile":
                this.setLogFile(call, result);
                break;

            case "startVPN":
                this.startVPN(call, result);
                break;

            case "stopVPN":
                this.stopVPN(call, result);
                break;

            case "startTunxx":
                this.startTunxx(call, result);
                break;

            case "stopTunxx":
                this.stopTunxx(call, result);
                break;

            case "getVPNState":
                this.getVPNState(call, result);
                break;

            case "uploadLogFile":
                this.uploadLogFile(call, result);
                break;

            case "autoBindPid":
                Utils.autoBindPid(call, result, this.app);
                break;

            case "initGlp2p":
                this.initGlp2p(call, result);
                break;

            case "getUUID":
                this.doGetUUID(result);
                break;

            case "getAppVersion":
                this.getAppVersion(call, result);
                break;

            case "getAppChan":
                this.getAppChan(call, result);
                break;

            case "getNetworkType":
                this.doGetNetworkType(result);
                break;

            case "openBrowser":
                this.openBrowser(call, result);
                break;

            case "openFile":
                Utils.openFile(call, result, this);
                break;

            case "shareFile":
                Utils.shareFile(call, result, this);
                break;

            case "sendHttpRequest":
                this.doSendHttpRequest(call, result);
                break;

            case "wechatLogin":
                this.wechatLogin(result);
                break;

            case "wechatLoginCode":
                this.wechatLoginCode(result);
                break;

            case "mapping":
                this.doMapping(call, result);
                break;

            case "imageBackupAlbums":
                this.imageBackupAlbums(call, result);
                break;

            case "videoBackupAlbums":
                this.videoBackupAlbums(call, result);
                break;

            case "imageBackupStart":
                this.doImageBackupStart(call, result);
                break;

            case "imageBackupStartV2":
                this.doImageBackupStartV2(call, result);
                break;

            case "goPermissionsSetting":
                this.goPermissionsSetting(call, result);
                break;

            case "photoPermissions":
                this.photoPermissions(call, result);
                break;

            case "requestPhotoPermissions":
                this.requestPhotoPermissions(call, result);
                break;

            case "getAllNetworkRoutes":
                this.handleGetAllNetworkRoutes(result);
                break;

            case "getFilesDir":
                result.success(this.getFilesDir().getAbsolutePath());
                break;

            case "imageBackupSetHost":
                this.doImageBackupSetHost(call, result);
                break;

            case "imageBackupSetRootDir":
                this.imageBackupSetRootDir(call, result);
                break;

            case "imageBackupGetRootDir":
                this.imageBackupGetRootDir(call, result);
                break;

            case "imageBackupScanRecordAdd":
                this.imageBackupScanRecordAdd(call, result);
                break;

            case "imageBackupScanRecordClear":
                this.imageBackupScanRecordClear(call, result);
                break;

            case "imageBackupSetEnableBackup":
                this.imageBackupSetEnableBackup(call, result);
                break;

            case "imageBackupGetEnableBackup":
                this.imageBackupGetEnableBackup(call, result);
                break;

            case "imageBackupSetStartDate":
                this.imageBackupSetStartDate(call, result);
                break;

            case "imageBackupGetStartDate":
                this.imageBackupGetStartDate(call, result);
                break;

            case "imageBackupSetDir":
                this.imageBackupSetDir(call, result);
                break;

            case "imageBackupGetDir":
                this.imageBackupGetDir(call, result);
                break;

            case "imageBackupSetEnableWifiOnly":
                this.imageBackupSetEnableWifiOnly(call, result);
                break;

            case "imageBackupGetEnableWifiOnly":
                this.imageBackupGetEnableWifiOnly(call, result);
                break;

            case "imageBackupSetMaxConcurrent":
                this.imageBackupSetMaxConcurrent(call, result);
                break;

            case "imageBackupGetMaxConcurrent":
                this.imageBackupGetMaxConcurrent(call, result);
                break;

            case "imageBackupSetRateLimit":
                this.imageBackupSetRateLimit(call, result);
                break;

            case "imageBackupOnNetworkChanged":
                this.imageBackupOnNetworkChanged(call, result);
                break;

            case "imageBackupGetPendingFiles":
                this.imageBackupGetPendingFiles(call, result);
                break;

            case "imageBackupGetVer":
                this.imageBackupGetVer(call, result);
                break;

            case "imageBackupGetUploadSpeed":
                this.imageBackupGetUploadSpeed(call, result);
                break;

            case "imageBackupResumeUpload":
                this.imageBackupResumeUpload(call, result);
                break;

            case "imageBackupPauseUpload":
                this.imageBackupPauseUpload(call, result);
                break;

            case "imageBackupCancelUpload":
                this.imageBackupCancelUpload(call, result);
                break;

            case "imageBackupUploadonProgressStatus":
                this.imageBackupUploadonProgressStatus(call, result);
                break;

            case "imageBackupCheckHost":
                this.imageBackupCheckHost(call, result);
                break;

            case "imageBackupTestHostWithPid":
                this.imageBackupTestHostWithPid(call, result);
                break;

            case "imageBackupSetHostTest":
                this.imageBackupSetHostTest(call, result);
                break;

            case "imageBackupDiscoverBackupRecord":
                this.imageBackupDiscoverBackupRecord(call, result);
                break;

            case "imageBackupGetFileStatusList":
                this.imageBackupGetFileStatusList(call, result);
                break;

            case "imageBackupCleanBackupRecord":
                this.imageBackupCleanBackupRecord(call, result);
                break;

            case "startKeepScreenOn":
                this.startKeepScreenOn(call, result);
                break;

            case "stopKeepScreenOn":
                this.stopKeepScreenOn(call, result);
                break;

            case "imageBackupStop":
                this.imageBackupStop(call, result);
                break;

            case "imageBackupInitPlugin":
                this.imageBackupInitPlugin(call, result);
                break;

            default:
                result.notImplemented();
        }
    }

    public void doImageBackupStartV2(MethodCall call,MethodChannel.Result result){
        logger.info("doImageBackupStartV2 : ");
        try{
            Map<String, Object> args = (Map) call.arguments;
            if(args==null){
                return;
            }
            Object typeobj = args.get("type");
            int type = typeobj != null ? (int)typeobj : 0;
            Object trafficobj = args.get("traffic");
            // traffic is false when absent, and type is 0; both go to the V2 helper's start call.
            boolean traffic = trafficobj != null ? (boolean)trafficobj : false;
            backupHelperV2.imageBackupStart(type,traffic,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "doImageBackupStartV2", null);
        }
    }

    public void imageBackupStop(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupStop : imageBackupStop");
        // Stops through the V1 helper and replies "" at once.
        this.backupHelper.imageBackupStop();
        result.success("");
    }

    public void startKeepScreenOn(MethodCall call,MethodChannel.Result result){
        logger.info("startKeepScreenOn : startKeepScreenOn");
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Runs on the UI thread and replies after the flag is set. onPause clears it
                // again.
                MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                result.success("");
            }
        });

    }

    public void stopKeepScreenOn(MethodCall call,MethodChannel.Result result){
        logger.info("stopKeepScreenOn : stopKeepScreenOn");
        this.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                result.success("");
            }
        });
    }

    public void imageBackupInitPlugin(MethodCall call,MethodChannel.Result result){
        logger.info("imageBackupInitPlugin : ");
        try{

            Map<String, Object> args = (Map) call.arguments;

            // Unlike the other handlers, missing arguments are allowed here, and scanfile stays
            // false.
            boolean scanfile = false;
            if(args!=null){
                if(args.containsKey("scanfile")){
                    scanfile = (boolean)args.get("scanfile");
                }
            }
            backupHelperV2.initPlugin(scanfile,new FileBackupCallByJsV2.StringCallback(){
                @Override
                public void onResult(final String res) {
                    logger.info("插件初始化结果"+res+" : ");
                    // The log level is set only after the plugin reports its init result, just
                    // before the reply.
                    backupHelperV2.setLogLevel(0);
                    BackupUtil.sendResult(res, result);
                }
            });
        }catch(Exception e){
            BackupUtil.sendError(e, new StringBuilder("failed: "), result, "imageBackupInitPlugin", null);
        }

    }

    private void setVpnState(int vpnState){
        Log.i("setVpnState",String.valueOf(vpnState));
        // The parameter shadows the field, so this.vpnState is the field. The event map then
        // carries the parameter's value.
        this.vpnState = vpnState;
        if (eventSinkVPN != null) {
            Log.i("setVpnState","eventSink");
            Map<String, Object> argmap = new HashMap<String, Object>() {{
                put("eventType", "onVpnState");
                put("data", vpnState);
                put("timestamp", System.currentTimeMillis());
            }};
            eventSinkVPN.success(argmap);
        }


    }

    private void setupVpnStatusReceiver() {
        // Local broadcasts stay inside this process. NodeBabyLinkService.STATUS_* values arrive in
        // the int extra "status", and -1 is used when that extra is missing.
        vpnStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.brivarex.android.jdxb.VPN_STATUS".equals(action)) {
                    // 收到了VPN状态更新广播
                    int status = intent.getIntExtra("status", -1);
                    String message = intent.getStringExtra("message");
                    String result = intent.getStringExtra("result");

                    handleVpnStatus(status, message, result);
                }
            }
        };

        // 注册本地广播接收器
        IntentFilter filter = new IntentFilter("com.brivarex.android.jdxb.VPN_STATUS");
        localBroadcastManager.registerReceiver(vpnStatusReceiver, filter);
    }

    private void handleVpnStatus(int status, String message, String result) {
        Log.d("handleVpnStatus", "收到VPN状态: status=" + status + ", message=" + message + ", result=" + result);

        // STARTING maps to 1, STARTED to 2, and STOPPED and ERROR both to 3. Any other status,
        // including -1, leaves vpnState unchanged.
        switch (status) {
            case NodeBabyLinkService.STATUS_STARTING:
                this.setVpnState(1);
                break;

            case NodeBabyLinkService.STATUS_STARTED:
                this.setVpnState(2);
                break;

            case NodeBabyLinkService.STATUS_STOPPED:
                this.setVpnState(3);
                break;

            case NodeBabyLinkService.STATUS_ERROR:
                this.setVpnState(3);
                break;

            default:
                break;
        }
    }

}
