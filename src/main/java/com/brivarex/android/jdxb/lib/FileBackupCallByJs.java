/*
 * Connects a WebView's JavaScript layer to a FileBackup5 instance for one remote peer. Most
 * operations start a new thread, call FileBackup5 with the stored remotePeerId, and pass a string
 * result to a StringCallback. initFileBackup instead calls a named JavaScript function, which
 * doJsFunction runs on the UI thread. The upload thread and imageBackupStop share the uploading
 * flag, and every ProgressCallback method returns its current value. Every FileBackup5 call reads
 * remotePeerId, which stays null until the constructor or setRemoteHost sets it.
 */
package com.brivarex.android.jdxb.lib;

import android.app.Activity;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brivarex.backupc.FileBackup5;

public class FileBackupCallByJs {

    /**
     * Static accessors used by the anonymous Runnables and callbacks below to reach this
     * instance's private state.
     */
    public static FileBackup5 getFileBackup(FileBackupCallByJs f){
        return f.fileBackup;
    }
    public static String getRemotePeerId(FileBackupCallByJs f){
        return f.remotePeerId;
    }
    public static boolean isUploading(FileBackupCallByJs fileBackupCallByJs){
        return fileBackupCallByJs.uploading;
    }

    public static WebView getWebView(FileBackupCallByJs f){
        return f.webView;
    }
    /**
     * Called by the upload thread once upload returns, so uploadThread only refers to a running
     * upload.
     */
    public static void clearUploadThread(FileBackupCallByJs f){
        f.uploadThread = null;
    }
    /**
     * Called first inside the upload thread, so the flag turns true only once that thread actually
     * runs.
     */
    public static void setUploading(FileBackupCallByJs f){
        f.uploading = true;
    }

    private String remotePeerId;
    private String remoteHost;

    private FileBackup5 fileBackup;
    private WebView webView;
    private Activity activity;
    /**
     * Refers to the thread started by imageBackupStart; set back to null when its upload call
     * returns.
     */
    private Thread uploadThread=null;
    /**
     * Set true by the upload thread and false by imageBackupStop or when upload returns; callbacks
     * pass it back to FileBackup5.
     */
    private boolean uploading=false;
    private String localPeerId;
    /**
     * In this class the result is always delivered on a background thread, not the UI thread.
     */
    public static interface StringCallback{
        public void onResult(String result);
    }


    /**
     * FileBackup5 gets the local peer id at once; a remote peer is registered only when both
     * remote arguments are non-null.
     */
    public FileBackupCallByJs(Activity act, WebView view, String localPeerId, String remotePeerId, String remoteHost){
        activity = act;
        webView = view;
        fileBackup = new FileBackup5(activity);
        this.localPeerId = localPeerId;
        fileBackup.setLocalPeerId(this.localPeerId);
        if(remotePeerId != null && remoteHost != null){
            setRemoteHost(remotePeerId, remoteHost);
        }
    }
    /**
     * value is inserted unquoted, so it must already be a JavaScript expression: func "onStats"
     * with value "{}" runs onStats({}). The returned result is ignored.
     */
    public void doJsFunction(final String func, final String value){
        Log.i("doJsFunction", func+" ("+value+") ");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView(FileBackupCallByJs.this).evaluateJavascript(func + "(" + value + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {}
                });
            }
        });
    }
    /**
     * value becomes a quoted string literal: value a"b produces f("a\"b"). A null value makes
     * escapeJsString return null, which concatenation turns into f("null").
     */
    public void doJsFunctionString(final String func, final String value){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView(FileBackupCallByJs.this).evaluateJavascript(
                        func + "(\"" + escapeJsString(value) + "\")", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
            }
        });
    }

    // Escapes a value so it stays inside a double-quoted JavaScript string literal
    private static String escapeJsString(String value){
        // null is passed through to the caller rather than escaped.
        if(value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // U+2028 and U+2029 count as line terminators in older JavaScript string literals,
                // so they are written as escapes.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The lookup runs on its own thread, and the path, possibly null, goes straight to the
     * callback.
     */
    public void getRemoteDir(final StringCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = getFileBackup(FileBackupCallByJs.this).getRemoteMachinePath(getRemotePeerId(FileBackupCallByJs.this));
                callback.onResult(path);
            }
        }).start();
    }

    public void getRemoteRoot(final StringCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = getFileBackup(FileBackupCallByJs.this).getRemoteRootPath(getRemotePeerId(FileBackupCallByJs.this));
                callback.onResult(path);
            }
        }).start();
    }

    public void getRemoteVersion(final StringCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ver = getFileBackup(FileBackupCallByJs.this).getRemoteVersion(getRemotePeerId(FileBackupCallByJs.this));
                // The int version is sent to the callback as decimal text, e.g. 3 becomes "3".
                String str = String.valueOf(ver);
                Log.i("getRemoteVersion","remotePeerId:"+getRemotePeerId(FileBackupCallByJs.this)+" ver:"+ver);
                callback.onResult(str);
            }
        }).start();
    }

    /**
     * upload blocks this new thread until it finishes; type and groups go to FileBackup5
     * unchanged.
     */
    public void imageBackupStart(final String [] groups, final int type, final StringCallback progressCallback, final StringCallback endCallback){

        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                setUploading(FileBackupCallByJs.this);
                getFileBackup(FileBackupCallByJs.this).upload(getRemotePeerId(FileBackupCallByJs.this), type, groups, new FileBackup5.ProgressCallback() {
                    @Override
                    public boolean onStart(String msg) {
                        // Nothing is reported at start; only the current flag is returned.
                        return isUploading(FileBackupCallByJs.this);
                    }

                    @Override
                    public boolean onProgress(String msg) {
                        // Each progress message is forwarded before the flag is read, so the last
                        // message still arrives after a stop.
                        progressCallback.onResult(msg);
                        return isUploading(FileBackupCallByJs.this);
                    }

                    @Override
                    public boolean onStop(String msg) {
                        // onStop and onError both report through endCallback, so the caller can
                        // only tell them apart by the message text.
                        endCallback.onResult(msg);
                        return isUploading(FileBackupCallByJs.this);
                    }

                    @Override
                    public boolean onError(String errMessage) {
                        endCallback.onResult(errMessage);
                        return isUploading(FileBackupCallByJs.this);
                    }
                });
                // Reset after upload returns, however it ended, so later callbacks and isUploading
                // report no upload.
                FileBackupCallByJs.this.uploading = false;
                clearUploadThread(FileBackupCallByJs.this);
            }
        });
        uploadThread.start();
    }

    /**
     * Clears the flag before calling stopUpload, so any callback that runs next returns false.
     */
    public void imageBackupStop(){
        uploading = false;
        fileBackup.stopUpload(remotePeerId);
    }


    /**
     * Uses 1 as the second argument of loadFiles and getStats, where initImageBackup uses 2 and
     * initVideoBackup uses 3. Stats stay "{}" when loadFiles returns false. doJsFunction inserts
     * them unquoted, so the JavaScript function receives an object, not a string.
     */
    public void initFileBackup(boolean onlyStoreOld, final String jsCallback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String stats = "{}";
                boolean ret = getFileBackup(FileBackupCallByJs.this).loadFiles(getRemotePeerId(FileBackupCallByJs.this), 1, onlyStoreOld);
                if(ret) {
                    stats = getFileBackup(FileBackupCallByJs.this).getStats(getRemotePeerId(FileBackupCallByJs.this), 1, null);
                }
                doJsFunction(jsCallback, stats);
            }
        }).start();
    }
    /**
     * Same flow as initFileBackup, but with 2 and with the stats sent to a StringCallback instead
     * of JavaScript.
     */
    public void initImageBackup(boolean onlyStoreOld, final StringCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String stats = "{}";
                boolean ret = getFileBackup(FileBackupCallByJs.this).loadFiles(getRemotePeerId(FileBackupCallByJs.this), 2, onlyStoreOld);
                if(ret) {
                    stats = getFileBackup(FileBackupCallByJs.this).getStats(getRemotePeerId(FileBackupCallByJs.this), 2, null);
                }
                callback.onResult(stats);
            }
        }).start();
    }


    /**
     * Same flow with 3; the end log records loadFiles' result and the peer id used.
     */
    public void initVideoBackup(boolean onlyStoreOld, final StringCallback callback){
        Log.i("initVideoBackup", "start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String stats = "{}";
                boolean ret = getFileBackup(FileBackupCallByJs.this).loadFiles(getRemotePeerId(FileBackupCallByJs.this), 3, onlyStoreOld);
                if(ret) {
                    stats = getFileBackup(FileBackupCallByJs.this).getStats(getRemotePeerId(FileBackupCallByJs.this), 3, null);
                }
                Log.i("initVideoBackup", "end "+ret+"remotePeerId:"+getRemotePeerId(FileBackupCallByJs.this));
                callback.onResult(stats);
            }
        }).start();
    }

    /**
     * The result reaches the callback as "true" or "false"; both extra arguments to
     * setRemoteMachinePath are always false here.
     */
    public void setRemoteDir(final String remoteDir, final StringCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = getFileBackup(FileBackupCallByJs.this).setRemoteMachinePath(getRemotePeerId(FileBackupCallByJs.this), remoteDir, false, false);
                callback.onResult(String.valueOf(ret));
            }
        }).start();
    }
    /**
     * The peer id is stored even when remoteHost is null or empty. Only a non-empty host replaces
     * the stored host and is registered with FileBackup5, with 0 as the second argument.
     */
    public void setRemoteHost(String remotePeerId, String remoteHost){
        this.remotePeerId = remotePeerId;
        if(remoteHost != null && remoteHost.length() > 0) {
            this.remoteHost = remoteHost;
            fileBackup.setRemoteServer(this.remotePeerId, 0,  remoteHost);
        }
    }

    /**
     * Mirrors setRemoteDir for the root path, reporting "true" or "false".
     */
    public void setRemoteRoot(final String remoteRoot, final StringCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = getFileBackup(FileBackupCallByJs.this).setRemoteRootPath(getRemotePeerId(FileBackupCallByJs.this), remoteRoot, false, false);
                callback.onResult(String.valueOf(ret));
            }
        }).start();
    }

    /**
     * The server test blocks a new thread, and its boolean reaches the callback as text.
     */
    public void testRemoteHost(final StringCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = getFileBackup(FileBackupCallByJs.this).testRemoteServer(getRemotePeerId(FileBackupCallByJs.this));
                callback.onResult(String.valueOf(ret));
            }
        }).start();
    }
}
