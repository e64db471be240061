/*
 * Runs an Android VPN service that hands a tunnel file descriptor to native code and keeps the
 * routes the native side has accepted. AddRoute sends each route to native code as JSON and stores
 * it only on success, and StartRoute later adds every stored route to the VPN builder, so routes
 * must be added before StartRoute to be part of the tunnel. Progress and failures go out as local
 * broadcasts carrying a status code, a message and a result string. The running instance and the
 * tunnel descriptor sit in static fields shared with other code. onCreate must have run before any
 * broadcast can be sent.
 */
package com.brivarex.android.jdxb.service;

import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivarex.android.jdxb.JdxbVpnService;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class NodeBabyLinkService extends VpnService {
    static {
        // Each library is loaded in its own try, so a failure is only logged, the class still
        // initializes and the second library is still attempted.
        try {
            System.loadLibrary("onewu_android_tun");
            Log.d("NativeLibrary", "Library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e("NativeLibrary", "Failed to load library: " + e.getMessage());
        }

        try {
            System.loadLibrary("onewu_android_glch");
            Log.d("NativeLibrary", "Library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e("NativeLibrary", "Failed to load library: " + e.getMessage());
        }
    }

    // 你的工作目录方法
    public native void TunWorkDirSet(String workDir);
    public native void TunClientPeeridSet(String peerID);
    public native int glchsetup(int index, String[] strslice);

    public native void TunStartByFd(int tunFd);

    public native void SetVersion(String ver);
    public native void SetDeviceName(String devname);

    public native void AddIPMac(String mac, String ip);
    public native void NetworkChanged();

    /**
     * These exchange JSON strings with native code; AddRoute, CleanRoute and GetAllRoute wrap them
     * and parse the replies.
     */
    private native String RouteAdd(String routeJson);
    private native String RouteDelAll();
    private native String RouteGetAll();

    private final String TAG = "NodeBabyLinkService";
    /**
     * Set to the current instance in onCreate so other components can reach the running service.
     */
    public static NodeBabyLinkService vpnService;
    /**
     * Holds the established tunnel; StartRoute replaces it, while stopVpn and onRevoke close it
     * and set it to null.
     */
    public static ParcelFileDescriptor vpnInterface;
    private ExecutorService executorService;
    
    // 广播相关常量
    public static final String ACTION_VPN_STATUS = "com.brivarex.android.jdxb.VPN_STATUS";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_RESULT = "result";
    
    // VPN状态常量
    public static final int STATUS_STARTING = 0;
    public static final int STATUS_STARTED = 1; 
    public static final int STATUS_STOPPED = 2;
    public static final int STATUS_ERROR = 3;
    
    /**
     * Reply shape for RouteAdd and RouteDelAll; AddRoute treats code 0 as success, and unknown
     * JSON keys are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RouteResponse {
        public int code;
        public String msg;
    
        public RouteResponse() {}
    
        public int getCode() { return code; }
        public String getMsg() { return msg; }
    
        public void setCode(int code) { this.code = code; }
        public void setMsg(String msg) { this.msg = msg; }
    
        @JsonCreator
        public RouteResponse(
            @JsonProperty("code") int code,
            @JsonProperty("msg") String msg
        ) {
            this.code = code;
            this.msg = msg;
        }
    }
    
    /**
     * Serialized through its public fields by AddRoute; map and prefix become a VPN route in
     * StartRoute.
     */
    public static class RouteInfo {
        public String pid;
        public String ipv4;
        public String map;
        public int prefix;
        public String domain;
    
        public RouteInfo(String pid, String ipv4, String map, int prefix, String domain) {
            this.pid = pid;
            this.ipv4 = ipv4;
            this.map = map;
            this.prefix = prefix;
            this.domain = domain;
        }
    }
    
    /**
     * One entry of the GetAllRoute reply, adding a state value; the annotated constructor maps
     * each JSON key to a parameter.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RouteInfoRes extends RouteInfo {
        public int state;
    
        // 带Jackson注解的构造函数
        @JsonCreator
        public RouteInfoRes(
            @JsonProperty("pid") String pid,
            @JsonProperty("ipv4") String ipv4,
            @JsonProperty("map") String map,
            @JsonProperty("prefix") int prefix,
            @JsonProperty("state") int state,
            @JsonProperty("domain") String domain
        ) {
            super(pid, ipv4, map, prefix, domain);
            this.state = state;
        }
    
        // Getter for state
        public int getState() {
            return state;
        }
    
        // Setter for state
        public void setState(int state) {
            this.state = state;
        }
    }
    
    /**
     * Routes the native side accepted, in the order added, read by StartRoute and replaced with an
     * empty list by CleanRoute.
     */
    private ArrayList<RouteInfo> routeList = new ArrayList<RouteInfo>();
    
    /**
     * Reply of RouteGetAll; states stays null if the JSON has no states key.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GetAllRouteResponse {
        public int code;
        public String msg;
        public ArrayList<RouteInfoRes> states;
    }
    
    /**
     * Serializes the route, passes it to native code and parses the reply; only code 0 appends the
     * route, and adding the same route twice with success stores it twice. For example, a reply
     * {"code":0,"msg":"ok"} stores the route and returns "ok", while code 1 stores nothing but
     * still returns its msg. Any exception becomes a returned "error: ..." string instead of being
     * thrown.
     */
    public String AddRoute(RouteInfo inf) {
        try {
            ObjectMapper m = new ObjectMapper();
            //序列化为json
            String json = m.writeValueAsString(inf);
            String res = this.RouteAdd(json);
            //解析回json
            RouteResponse rsres = m.readValue(res, RouteResponse.class);
            if (rsres.code == 0) {
                routeList.add(inf);
            }   
            System.out.println(json+" -> "+rsres.msg);
            return rsres.msg;
        }catch(Exception e){
            Log.e(TAG, "AddRoute 反序列化失败: " + e.getMessage());
            return "error: " + e.getMessage();
        }
    }
    /**
     * The local list is emptied before the native call, so it is empty even if the reply fails to
     * parse. Routes already on an established tunnel stay there until StartRoute builds a new one.
     * Failures are rethrown unchecked.
     */
    public String CleanRoute(){
        try {
            routeList = new ArrayList<RouteInfo>();
            String res = this.RouteDelAll();
            ObjectMapper m = new ObjectMapper();
            //解析回json
            RouteResponse rsres = m.readValue(res, RouteResponse.class);
            return rsres.msg;
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the native route list with each entry's state, or null when the reply has no states;
     * parse and native failures are rethrown unchecked.
     */
    public ArrayList<RouteInfoRes> GetAllRoute(){
        try {
            String res = this.RouteGetAll();
            ObjectMapper m = new ObjectMapper();
            //解析回json
            GetAllRouteResponse rsres = m.readValue(res, GetAllRouteResponse.class);
            return rsres.states;
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    // 用于发送广播的LocalBroadcastManager
    private LocalBroadcastManager localBroadcastManager;

    public NodeBabyLinkService() {
    }

    /**
     * Publishes the instance and gets the broadcast manager that sendVpnStatusBroadcast depends
     * on.
     */
    @Override
    public void onCreate() {
        Log.i(TAG,"onCreate");
        super.onCreate();
        vpnService = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * 发送VPN状态广播
     */
    private void sendVpnStatusBroadcast(int status, String message, String result) {
        // A local broadcast stays within this app, so only receivers registered with
        // LocalBroadcastManager see it.
        Intent intent = new Intent(ACTION_VPN_STATUS);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_RESULT, result);
        localBroadcastManager.sendBroadcast(intent);
        Log.i(TAG, "发送VPN状态广播: " + status + " - " + message + " - " + result);
    }

    /**
     * A "stop" action closes the tunnel, ends the service and returns START_NOT_STICKY so the
     * system does not restart it. Any other start, including a null intent, announces running=true
     * through a broadcast limited to this package and returns START_STICKY. The tunnel itself is
     * only built by StartRoute.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        // 检查是否是停止服务的请求
        if (intent != null && "stop".equals(intent.getAction())) {
            stopVpn();
            stopSelf();
            return START_NOT_STICKY;
        }
        sendBroadcast(new Intent(JdxbVpnService.BROADCAST_VPN_STATE).setPackage(getPackageName()).putExtra("running", true));
        return START_STICKY;
    }

    /**
     * The system calls this when VPN permission is taken away. The descriptor is closed here
     * directly rather than through stopVpn, and a STOPPED status with result "user_revoked" is
     * broadcast.
     */
    @Override
    public void onRevoke() {
        Log.i(TAG, "VPN被用户手动关闭 (onRevoke)");
        
        // 清理VPN接口
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
                vpnInterface = null;
            } catch (IOException e) {
                Log.e(TAG, "关闭VPN接口时出错", e);
            }
        }
        
        // 发送VPN断开广播
        sendVpnStatusBroadcast(STATUS_STOPPED, "VPN被用户手动断开", "user_revoked");
        
        // 停止服务
        stopSelf();
        
        super.onRevoke();
    }

    /**
     * Synchronized so concurrent stops do not both close the descriptor. The STOPPED broadcast
     * goes out before closing, and if close throws, the field keeps its old value.
     */
    public synchronized void stopVpn() {
        // 发送VPN停止广播
        sendVpnStatusBroadcast(STATUS_STOPPED, "VPN已停止", "stopped");
        
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
                vpnInterface = null;
            } catch (IOException e) {
                Log.e(TAG, "Error closing VPN interface", e);
            }
        }

        stopForeground(true);

    }

    /**
     * Passes the pair to native code, MAC first, then IP.
     */
    public void setMacAndIp(String mac, String ip){
        AddIPMac(mac,ip);
    }

    public String StartRoute(){
        try{
            // 发送VPN启动中广播
            sendVpnStatusBroadcast(STATUS_STARTING, "正在建立VPN连接", "starting");
            
            // 配置VPN服务
            Builder builder = new Builder();

            builder.setSession("NodeBabyLinkService")
                .addAddress("10.222.222.1", 24)
                .setMtu(1500);
            builder.addAddress("fd00:dead:beef::1", 128);
            builder.addRoute("fd00:dead:beef::1", 128);
            builder.addDnsServer("100.66.66.66");

            //设置搜索域link
            builder.addSearchDomain("link");
            
            builder.addRoute("100.66.66.66", 32);

            //loop all
            for(int i = 0; i < routeList.size(); i++) {
                RouteInfo inf = routeList.get(i);
                builder.addRoute(inf.map, inf.prefix);
            }

            // 建立VPN接口
            ParcelFileDescriptor previous = vpnInterface;
            vpnInterface = builder.establish();
            Log.i(TAG, "vpnInterface:"+vpnInterface );
            
            // 检查VPN接口是否成功建立
            if (vpnInterface == null) {
                String errorMsg = "Failed to establish VPN interface - check permissions and user consent";
                Log.e(TAG, errorMsg);
                sendVpnStatusBroadcast(STATUS_ERROR, errorMsg, "fail");
                return "fail";
            }

            int tunFd = vpnInterface.getFd();
            Log.i(TAG, "tunFd:"+Integer.toString(tunFd));
            // STARTED is broadcast twice: once for the interface and once after native code takes
            // the descriptor.
            sendVpnStatusBroadcast(STATUS_STARTED, "VPN接口建立成功", "ok");
            
            this.TunStartByFd(tunFd);
            if (previous != null) previous.close();
            sendVpnStatusBroadcast(STATUS_STARTED, "Tun启动成功", "ok");
            
            return "ok";
        }catch(Exception e){
            String errorMsg = "启动VPN异常: " + e.getMessage();
            Log.e(TAG, errorMsg, e);
            sendVpnStatusBroadcast(STATUS_ERROR, errorMsg, "fail");
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes sure <wdir>/logs exists, then gives the working directory and device name to native
     * code. It returns 1 only when createDirectories throws on Android 8.0 and later. On older
     * versions a failed mkdirs is just logged and 0 is still returned.
     */
    public int initServ(File wdir,String name) {
        Log.i(TAG, "wdir: getpaht:"+wdir.getPath()+",isdir:"+wdir.isDirectory()+",canwrite:"+wdir.canWrite());
        //检查log子目录是否存在,如果存在忽略，不存在则创建
        File logdir = new File(wdir, "logs");
        String logdirname = logdir.getPath();
        try {
            // createDirectories succeeds when the directory already exists but throws if the path
            // is a regular file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.createDirectories(Paths.get(logdirname));
            }else{
                if (!logdir.exists()) {
                    if (!logdir.mkdirs()) {
                        Log.e("DirectoryCreation", "Failed to create directory");
                    }
                }
            }
            System.out.println("成功创建文件夹: " + logdirname);
         } catch (IOException e) {
            System.err.println("创建文件夹失败: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
        Log.i(TAG, "fidir: getpaht:"+wdir.getPath()+",isdir:"+wdir.isDirectory()+",canwrite:"+wdir.canWrite());
        TunWorkDirSet(wdir.getPath());
        SetDeviceName(name);
        return 0;
    }

    /**
     * stopVpn sends a STOPPED broadcast and closes any open tunnel; the executor is shut down only
     * if one was set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopVpn();
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    /**
     * Forwards the event to native NetworkChanged.
     */
    public void onNetworkChanged(){
        this.NetworkChanged();
    }
}
