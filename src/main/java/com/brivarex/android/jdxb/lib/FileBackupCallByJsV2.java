/*
 * Wraps one FileBackup6 instance for asynchronous use and can call JavaScript functions in a
 * WebView. Almost every public method starts a new thread, calls the matching FileBackup6 method
 * there, and passes the result as a string to the optional StringCallback on that same worker
 * thread, not the UI thread; doJsFunctionString is the way offered to push a value back into the
 * page. The shared state is the remotePeerId field: only setRemoteHost assigns it, and the methods
 * that use it read whatever value it holds when their thread runs. Each call gets its own thread,
 * so nothing orders one call's work or callback relative to another's.
 */
package com.brivarex.android.jdxb.lib;

import android.app.Activity;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brivarex.backupc.FileBackup6;

import org.apache.log4j.Logger;

public class FileBackupCallByJsV2 {
    /**
     * Every result arrives as text: int and long codes are converted with String.valueOf, so 0
     * becomes "0", and string results are passed on as FileBackup6 returned them.
     */
    public interface StringCallback {
        void onResult(String result);
    }

    private WebView webView;
    private String localPeerId;
    /**
     * Stays null until setRemoteHost runs; the constructor gives its remotePeerId argument to
     * FileBackup6 but stores it here only through setRemoteHost.
     */
    private String remotePeerId;
    private String remoteHost;
    private FileBackup6 fileBackup;
    private Activity activity;
    private Logger logger = Logger.getLogger(FileBackupCallByJsV2.class);

    public FileBackupCallByJsV2(Activity mActivity, WebView mWebView, String localPeerId, String remotePeerId,
                                String remoteHost) {
        this.activity = mActivity;
        this.webView = mWebView;
        this.fileBackup = new FileBackup6(mActivity, remotePeerId);
        this.localPeerId = localPeerId;
        this.fileBackup.setLocalPeerId(localPeerId);
        // With either value null, no remote server is added and the field stays null, so the
        // peer-scoped calls below pass null until setRemoteHost is called.
        if (remotePeerId != null && remoteHost != null) {
            // The result comes back later on a worker thread and is only logged.
            setRemoteHost(remotePeerId, remoteHost, msg -> {
                Log.d("FileBackup", "设置远程主机结果: " + msg);
            });
        }
    }

    public void cancelUpload(final StringCallback callback) {
        // The caller returns at once and the work runs on a fresh thread; the methods below follow
        // the same pattern, reading remotePeerId at the moment their thread runs.
        new Thread(() -> {
            int result = fileBackup.CancelUpload(this.remotePeerId);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void cleanBackupRecord(final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.CleanBackupRecord(this.remotePeerId);
            Log.d("CleanBackupRecord", "CleanBackupRecord 结果: " + result);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void discoverBackupRecord(final StringCallback callback) {
        new Thread(() -> {
            String result = fileBackup.DiscoverBackupRecord(this.remotePeerId);
            if (callback != null)
                callback.onResult(result);
        }).start();
    }

    public void doJsFunctionString(final String func, final String data) {
        // WebView must be used from the UI thread, so the script is posted there; this also lets
        // the worker threads that deliver callbacks call this method directly.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // data is placed between double quotes as is: func "onResult" with data "0" gives
                // onResult("0").
                String js = func + "(\"" + data + "\")";
                // The value the script returns is ignored.
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    /**
     * Settings like this one take no peer id; only the methods that pass remotePeerId depend on
     * setRemoteHost having run first.
     */
    public void getEnableBackup(final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.GetEnableBackup();
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void getEnableWifiOnly(final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.GetEnableWifiOnly();
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void getFileStatusList(final StringCallback callback) {
        new Thread(() -> {
            String result = fileBackup.GetFileStatusList(this.remotePeerId);
            if (callback != null)
                callback.onResult(result);
        }).start();
    }

    public void getMaxConcurrent(final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.GetMaxConcurrent();
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void getPendingFiles(final int maxcount, final StringCallback callback) {
        new Thread(() -> {
            String result = fileBackup.GetPendingFiles(this.remotePeerId, maxcount);
            if (callback != null)
                callback.onResult(result);
        }).start();
    }

    public void getRemoteDir(final StringCallback callback) {
        new Thread(() -> {
            String result = fileBackup.GetMachineDir(this.remotePeerId);
            if (callback != null)
                callback.onResult(result);
        }).start();
    }

    public void getRemoteRoot(final StringCallback callback) {
        new Thread(() -> {
            String result = fileBackup.GetServerRootPath(this.remotePeerId);
            if (callback != null)
                callback.onResult(result);
        }).start();
    }

    public void getStartDate(final StringCallback callback) {
        new Thread(() -> {
            long result = fileBackup.GetStartDate();
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void getUploadSpeed(final StringCallback callback) {
        new Thread(() -> {
            long result = fileBackup.GetUploadSpeed(this.remotePeerId);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void imageBackupStart(final int maxcount, final boolean isInit, final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.StartUpload(this.remotePeerId, maxcount, isInit);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void initPlugin(final boolean isInit, final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.InitPlugin(isInit);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void onNetworkChanged(final int networkType, final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.OnNetworkChanged(networkType);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();

    }

    public void pauseUpload(final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.PauseUpload(this.remotePeerId);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void resumeUpload(final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.ResumeUpload(this.remotePeerId);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void scanRecordAdd(final String filename, final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.ScanRecordAdd(filename);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void scanRecordClear(final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.ScanRecordClear();
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void setEnableBackup(final int nable, final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.SetEnableBackup(nable);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void setEnableWifiOnly(final int nable, final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.SetEnableWifiOnly(nable);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    /**
     * No callback is taken, so there is no way to learn when or whether the level was applied.
     */
    public void setLogLevel(final int loglevel) {
        new Thread(() -> fileBackup.SetLogLevel(loglevel)).start();
    }

    public void setMaxConcurrent(final int mcount, final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.SetMaxConcurrent(mcount);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void setRateLimit(final long limit, final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.SetRateLimit(limit);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void setRemoteDir(final String dir, final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.SetMachineDir(this.remotePeerId, dir);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void setRemoteHost(String remotePeerId, final String finalHostAndPort, final StringCallback finalCallback) {
        // 参数: remotePeerId: 服务端 PeerID，finalHostAndPort: 主机、主机:端口 或 URL，未给端口时默认 6361
        // 返回: 调用 StringCallback.onResult(msg) 返回 AddRemoteServer 的结果代码；输入无效时返回负数
        // (-4 为空，-1 端口格式错误，-2 端口号无效，-3 解析失败)。
        this.remotePeerId = remotePeerId;
        // remotePeerId was stored above, on the caller's thread and before any checks, so it takes
        // effect even when the host is then rejected with a negative code.
        new Thread(() -> {
            String input = finalHostAndPort;
            // Emptiness is checked before trimming, so a string of spaces gets past this check and
            // reaches AddRemoteServer as an empty host with port 6361.
            if (input == null || input.length() == 0) {
                if (finalCallback != null)
                    finalCallback.onResult("-4");
                return;
            }
            String temp = input.trim();
            try {
                if (temp.contains("://")) {
                    int idx = temp.indexOf("://");
                    temp = temp.substring(idx + 3);
                }
                if (temp.contains("/")) {
                    temp = temp.substring(0, temp.indexOf('/'));
                }
                String host = temp;
                int port = 6361; // 默认端口
                if (host.contains(":")) {
                    // split drops trailing empty strings, so "host:" yields one part and keeps
                    // host "host:" with port 6361, while "a:1:2" gives host "a" and port 1 and
                    // ignores the rest; the colons in an IPv6 address are read as this separator
                    // too.
                    String[] parts = host.split(":");
                    if (parts.length >= 2) {
                        host = parts[0];
                        try {
                            // parseInt accepts a sign, so "host:-5" parses here and is then
                            // rejected below with -2 rather than -1.
                            port = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException nfe) {
                            Log.e("FileBackup", "端口格式错误: " + parts[1]);
                            if (finalCallback != null)
                                finalCallback.onResult("-1");
                            return;
                        }
                    }
                }
                // 最终端口校验
                if (port <= 0 || port > 65535) {
                    // The default 6361 always passes; only an explicit port outside 1 to 65535
                    // ends here, as with "host:0" or "host:70000".
                    Log.e("FileBackup", "端口号无效: " + port);
                    if (finalCallback != null)
                        finalCallback.onResult("-2");
                    return;
                }

                // Uses the peer id passed to this call, which matches the field unless another
                // setRemoteHost call has replaced it in the meantime.
                int result = fileBackup.AddRemoteServer(remotePeerId, host, port);
                Log.d("FileBackup", "AddRemoteServer 结果: " + result);
                if (finalCallback != null)
                    finalCallback.onResult(String.valueOf(result));
            } catch (Exception e) {
                // Any other exception thrown during parsing or by AddRemoteServer ends up here and
                // is reported as -3.
                Log.e("FileBackup", "解析 host:port 失败: " + finalHostAndPort, e);
                if (finalCallback != null)
                    finalCallback.onResult("-3");
            }
        }).start();
    }

    /**
     * Parses and reports codes the same way as setRemoteHost, but it leaves the stored peer id
     * unchanged and adds the server under the id the field already holds.
     */
    public void setRemoteHostByTest(String remotePeerId, final String finalHostAndPort, final StringCallback finalCallback) {

        new Thread(() -> {
            String input = finalHostAndPort;
            if (input == null || input.length() == 0) {
                if (finalCallback != null)
                    finalCallback.onResult("-4");
                return;
            }
            String temp = input.trim();
            try {
                if (temp.contains("://")) {
                    int idx = temp.indexOf("://");
                    temp = temp.substring(idx + 3);
                }
                if (temp.contains("/")) {
                    temp = temp.substring(0, temp.indexOf('/'));
                }
                String host = temp;
                int port = 6361; // 默认端口
                if (host.contains(":")) {
                    String[] parts = host.split(":");
                    if (parts.length >= 2) {
                        host = parts[0];
                        try {
                            port = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException nfe) {
                            Log.e("FileBackup", "端口格式错误: " + parts[1]);
                            if (finalCallback != null)
                                finalCallback.onResult("-1");
                            return;
                        }
                    }
                }
                // 最终端口校验
                if (port <= 0 || port > 65535) {
                    Log.e("FileBackup", "端口号无效: " + port);
                    if (finalCallback != null)
                        finalCallback.onResult("-2");
                    return;
                }

                // The field is read when the thread runs, so it is null if setRemoteHost has not
                // yet been called.
                int result = fileBackup.AddRemoteServer(FileBackupCallByJsV2.this.remotePeerId, host, port);
                Log.d("FileBackup", "AddRemoteServer 结果: " + result);
                if (finalCallback != null)
                    finalCallback.onResult(String.valueOf(result));
            } catch (Exception e) {
                Log.e("FileBackup", "解析 host:port 失败: " + finalHostAndPort, e);
                if (finalCallback != null)
                    finalCallback.onResult("-3");
            }
        }).start();
    }

    public void setRemoteRoot(final String dir, final StringCallback callback) {
        new Thread(() -> {
            int result = fileBackup.SetServerRootPath(remotePeerId, dir);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();
    }

    public void setStartDate(final long startdate, final StringCallback callback) {
        // Both log lines run on the caller's thread before the worker starts.
        Log.d("setStartDate1", "setStartDate 参数: " + startdate);
        logger.info("setStartDate :setStartDate 参数: " + startdate);
        new Thread(() -> {
            int result = fileBackup.SetStartDate(startdate);
            Log.d("setStartDate", "setStartDate 结果: " + result);
            if (callback != null)
                callback.onResult(String.valueOf(result));
        }).start();

    }

    public void testRemoteHost(final StringCallback callback) {
        new Thread(() -> {
            String result = fileBackup.TestRemoteServer(remotePeerId);
            if (callback != null)
                callback.onResult(result);
        }).start();
    }

    /**
     * Tests the peer id given here rather than the stored one, and leaves the field as it is.
     */
    public void testRemoteHostWithPid(final String pid, final StringCallback callback) {
        new Thread(() -> {
            String result = fileBackup.TestRemoteServer(pid);
            if (callback != null)
                callback.onResult(result);
        }).start();
    }

    public void uploadonProgressStatus(final StringCallback callback) {
        new Thread(() -> {
            // Sends the fixed value 1000 along with the stored peer id.
            String result = fileBackup.UploadonProgressStatus(remotePeerId, 1000);
            if (callback != null)
                callback.onResult(result);
        }).start();
    }
}
