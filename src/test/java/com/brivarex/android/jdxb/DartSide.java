/*
 * Lets a test play both the Dart code and Android itself around MainActivity. The constructor
 * resets engine state, builds the activity under Robolectric and attaches a printing sink to every
 * event channel. call() invokes the bridge method handler and keeps pumping the host until the
 * reply comes. runHost() is the single pump: it idles the main looper, turns services and
 * activities the app started into Robolectric instances, and destroys services that stopped
 * themselves. Every event, reply and host action goes through print(), so log and the out consumer
 * see one ordered transcript.
 */
package com.brivarex.android.jdxb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.stream.Stream;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Dart side and the Android host around MainActivity: starts the app under Robolectric,
 * listens on the six event channels, sends method calls, and does what the host or the user does.
 */
public class DartSide {
    /**
     * Each name is prefixed with "com.brivarex.android.jdxb/" to find its stream handler in the
     * constructor.
     */
    public static final String[] EVENT_CHANNELS = {"bridge_event", "bridge_event_progress", "bridge_event_complete",
            "bridge_event_vpn", "bridge_show_permission_tips", "bridge_hide_permission_tips"};

    /** What the Dart side heard of one call. */
    public static final class Reply {
        /**
         * The fields are volatile so that call()'s polling loop sees a result written on any
         * thread. arrived() writes done after the result fields, so a reader that sees done also
         * sees them.
         */
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;
        /** Set once "no reply" was printed: a later reply is printed when it comes. */
        volatile String lateLabel;

        /**
         * Prints here only when call() already gave up waiting and set lateLabel; otherwise call()
         * prints the reply itself.
         */
        void arrived() {
            done = true;
            if (lateLabel != null) {
                side.print(lateLabel + this);
            }
        }

        private final DartSide side;

        Reply(DartSide side) {
            this.side = side;
        }

        @Override
        public String toString() {
            // The outcome flags are checked before the value, which describe() renders as JSON for
            // maps and lists.
            if (!done) return "no reply";
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return describe(value);
        }
    }

    public final MainActivity activity;
    public final Application app;
    /** Events by channel, in order, as "CHANNEL: PAYLOAD" lines also go to out. */
    public final List<String> log = new ArrayList<>();
    /** The activities the app started, in order. */
    public final List<Intent> startedActivities = new ArrayList<>();
    /**
     * One controller per service component, so a service started again gets another start command
     * on the same instance instead of a new one.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Consumer<String> out;
    /**
     * Ids for ShadowNetwork.newInstance; each added network takes the next one, starting at 100.
     */
    private int netId = 100;

    public DartSide(Consumer<String> out) {
        this.out = out;
        // A new app process starts with a new engine and device.
        engine.TunEngine.reset();
        engine.BackupEngine.reset();
        // Always set true here, so a test that wants the device missing must change it after
        // construction.
        engine.ShadowVpnBuilder.deviceAvailable = true;
        // Install-time permissions are granted as Android does when the app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE);
        // The device has an Android ID, as a phone does (a new one each run).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", ThreadLocalRandom.current().nextLong()));
        // Built only after the resets and the Android ID above, so the activity starts with that
        // state; setup() takes it through to resumed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        for (String name : EVENT_CHANNELS) {
            // Calling onListen stands in for Dart listening, so every event sent on these channels
            // becomes an "event NAME: PAYLOAD" line.
            messenger.streamHandlers.get("com.brivarex.android.jdxb/" + name)
                    .onListen(null, event -> print("event " + name + ": " + describe(event)));
        }
        // Handles whatever the activity posted or started during setup before the first call.
        runHost();
    }

    /**
     * Synchronized together with lines() so a test can read the log while events are printed from
     * other threads.
     */
    synchronized void print(String line) {
        log.add(line);
        out.accept(line);
    }

    /** Lines printed so far that start with prefix. */
    public synchronized List<String> lines(String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : log) {
            if (line.startsWith(prefix)) found.add(line);
        }
        return found;
    }

    public Reply call(String method, Object args) {
        // Waits up to 5 s for the reply.
        return call(method, args, 5000);
    }

    /** Sends one method call and runs the app until its reply comes or waitMillis pass. */
    public Reply call(String method, Object args, long waitMillis) {
        final Reply reply = new Reply(this);
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object value) {
                reply.value = value;
                reply.arrived();
            }

            public void error(String code, String message, Object details) {
                reply.errorCode = code;
                reply.errorMessage = message;
                reply.arrived();
            }

            public void notImplemented() {
                reply.notImplemented = true;
                reply.arrived();
            }
        };
        // The call goes straight to the bridge_method handler; the reply may come at once or later
        // through result.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().methodHandlers
                .get("com.brivarex.android.jdxb/bridge_method").onMethodCall(new MethodCall(method, args), result);
        long end = System.currentTimeMillis() + waitMillis;
        // Pumps the host in 20 ms slices until done or the deadline; with waitMillis 0 the loop is
        // skipped and only the pass below runs.
        while (!reply.done && System.currentTimeMillis() < end) {
            runFor(20);
        }
        // One more pass, so that work the reply set off, such as a service start, is handled
        // before the test looks.
        runHost();
        print(method + " -> " + reply);
        if (!reply.done) {
            // Set after the "no reply" line so that a reply coming later is still printed, tagged
            // as late.
            reply.lateLabel = method + " -> (late) ";
        }
        return reply;
    }

    /** Runs the main looper and the host for about millis. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so the host runs at least once even when millis is 0.
        do {
            runHost();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops pumping early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The host's part: runs the main looper, creates and starts the services the app starts, destroys those that stopped themselves, and tells the activities the app starts. */
    public void runHost() {
        // Idles first so that service starts the app posted to the looper are queued before the
        // loop below collects them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            print("service: " + intent);
            startService(intent);
            // Creating a service can start further services, so the queue is read again after each
            // idle until it is empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            // Only services that stopped themselves are torn down; removing them lets a later
            // start build a fresh instance.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
            }
        }
        ShadowActivity shadowActivity = shadowOf(activity);
        // Reads both the activity's and the application's started-activity queues, since the app
        // may start activities from either context.
        while ((intent = shadowActivity.getNextStartedActivity()) != null
                || (intent = shadowOf(app).getNextStartedActivity()) != null) {
            startedActivities.add(intent);
            print("activity: " + intent);
            ComponentName component = intent.getComponent();
            // Only the app's own activities other than MainActivity are built; outside ones stay
            // only in startedActivities, where answerWeChat() looks for requests.
            if (component != null && component.getPackageName().equals(app.getPackageName())
                    && !component.getClassName().equals(MainActivity.class.getName())) {
                startActivity(intent);
            }
        }
        // A last idle lets work posted while starting activities run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and shows one of the app's own activities, as the host does when the app starts it. */
    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        try {
            Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** WeChat's answer, with code, to the last sign-in request the app sent it. */
    public void answerWeChat(String code) {
        // Searches from the newest started activity back, so only the latest sign-in request is
        // answered.
        for (int i = startedActivities.size() - 1; i >= 0; i--) {
            if (wechat.WeChatApp.isRequest(startedActivities.get(i))) {
                wechat.WeChatApp.answer(app, startedActivities.get(i), code);
                runHost();
                return;
            }
        }
        print("(no WeChat request is pending)");
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ServiceController<? extends Service> controller = services.get(intent.getComponent());
        if (controller == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // create() runs once per component; later starts of the same component only get
                // startCommand.
                controller = Robolectric.buildService(cls, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(intent.getComponent(), controller);
        }
        controller.withIntent(intent).startCommand(0, services.size());
    }

    /** Starts the app's service name (its class, e.g. JdxbVpnService), as Android does when the app starts it. */
    public void startService(String name) throws Exception {
        for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // Matches either the full class name or a name ending in "." plus the given text.
            if (service.name.equals(name) || service.name.endsWith("." + name)) {
                app.startService(new Intent().setClassName(app, service.name));
                runHost();
                return;
            }
        }
        print("(the app has no service " + name + ")");
    }

    /** A local peer sends text, zero-terminated, to 127.0.0.1:port and prints the answer. */
    public void udp(int port, String text) throws Exception {
        String answer;
        // Port 0 binds the sending socket to a free loopback port; the socket is closed once the
        // answer is read.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            answer = udpCommand(socket, port, text);
        }
        // One trailing NUL, if present, is stripped for printing only.
        print("udp " + text + " -> " + (answer == null ? "no answer" : answer.replaceAll("\\x00$", "")));
    }

    /** Sends text, zero-terminated, from socket to 127.0.0.1:port until an answer comes (about 5 s): the answer as it came, or null. */
    public static String udpCommand(DatagramSocket socket, int port, String text) throws IOException {
        byte[] bytes = (text + "\0").getBytes(StandardCharsets.UTF_8);
        // An answer longer than 4096 bytes is cut to the buffer, as DatagramSocket.receive
        // truncates.
        DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
        // 20 tries with a 250 ms timeout each limit the wait to about 5 s, and each try sends the
        // text again.
        socket.setSoTimeout(250);
        for (int attempt = 0; attempt < 20; attempt++) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
            try {
                socket.receive(answer);
                // getLength is the size of this datagram alone, so bytes left in the buffer from
                // earlier are not included.
                return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
            } catch (SocketTimeoutException e) {
                // not bound yet, or lost: send again
            }
        }
        return null;
    }

    /** The user's answer to the VPN consent the activity launched: true ok, false cancel. */
    public void answerVpnConsent(boolean ok) {
        // Consumes the next for-result start, which this method treats as the VPN consent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            print("(no VPN consent is pending)");
            return;
        }
        shadowOf(activity).receiveResult(request.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        runHost();
    }

    /** The user's answer to the last runtime permission request. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            print("(no permission request is pending)");
            return;
        }
        // Results start as all 0, Android's PERMISSION_GRANTED, and become -1, PERMISSION_DENIED,
        // on denial; the shadow's permission state is changed to match before the activity hears
        // it.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, -1);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        runHost();
    }

    /** Puts DIR's tree (Pictures and DCIM, their albums and files) on the device's external storage, as taken a minute apart. */
    public void putPhotos(Path dir) throws Exception {
        Path device = Environment.getExternalStorageDirectory().toPath();
        // Each file is dated a minute before the one walked before it: the first is now minus
        // 60000 ms, the second now minus 120000 ms, and so on.
        long taken = System.currentTimeMillis();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk yields a directory before its contents, so directories exist before
                // files are copied in; DIR/DCIM/Camera/x.jpg goes to <storage>/DCIM/Camera/x.jpg.
                Path target = device.resolve(dir.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    Files.setLastModifiedTime(target, FileTime.fromMillis(taken -= 60000));
                }
            }
        }
        print("photos put under " + device);
    }

    /** Switches the active network (none, mobile, wifi, ethernet) and delivers CONNECTIVITY_ACTION. */
    public void switchNetwork(String kind) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Clears earlier networks so only the new one is present.
        shadowOf(cm).clearAllNetworks();
        if ("none".equals(kind)) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            int type = "mobile".equals(kind) ? ConnectivityManager.TYPE_MOBILE
                    : "ethernet".equals(kind) ? ConnectivityManager.TYPE_ETHERNET : ConnectivityManager.TYPE_WIFI;
            String iface = "mobile".equals(kind) ? "rmnet0" : "ethernet".equals(kind) ? "eth0" : "wlan0";
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            addNetwork(info, iface, "192.168." + type + ".0", "192.168." + type + ".1");
            shadowOf(cm).setActiveNetworkInfo(info);
        }
        // Sent after the active network is set, so receivers that query it see the new one.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runHost();
    }

    /** Adds a network on interface iface with a /24 route to net and a default route through gateway. */
    public Network addNetwork(NetworkInfo info, String iface, String net, String gateway) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(netId++);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(iface);
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName(gateway.substring(0, gateway.lastIndexOf('.')) + ".23"), 24));
        lp.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName(net), 24), null, iface));
        lp.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("0.0.0.0"), 0), InetAddress.getByName(gateway), iface));
        shadowOf(cm).addNetwork(network, info);
        shadowOf(cm).setLinkProperties(network, lp);
        return network;
    }

    /** JSON text as the Dart codec delivers it: Map, List, Integer (or Long, Double), Boolean, String. */
    /** Arguments of a call: key, value, key, value... */
    public static Map<String, Object> args(Object... pairs) {
        // Keys must be Strings and come in pairs: an odd count fails on the missing value, and a
        // repeated key keeps its last value.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Turns org.json values into plain Java collections and boxed values, recursing through
     * objects and arrays, with JSONObject.NULL becoming null.
     */
    public static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        if (json instanceof Number) {
            Number n = (Number) json;
            // Whole numbers become Integer when they fit and Long otherwise, and the rest become
            // Double: 3.0 gives 3, 5000000000 gives a Long, 2.5 stays 2.5.
            if (n.doubleValue() == n.longValue()) {
                return n.longValue() == n.intValue() ? (Object) n.intValue() : (Object) n.longValue();
            }
            return n.doubleValue();
        }
        return json == JSONObject.NULL ? null : json;
    }

    public static String describe(Object value) {
        // Maps and lists print as JSON text through JSONObject.wrap; anything else, null included,
        // prints through String.valueOf.
        if (value instanceof Map || value instanceof List) return JSONObject.wrap(value).toString();
        return String.valueOf(value);
    }
}
