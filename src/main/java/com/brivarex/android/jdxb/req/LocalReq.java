/*
 * An eager singleton that owns one OkHttpClient. Every call builds its URL from base() at that
 * moment, so changing the property affects the next call. Each call runs on a fresh thread, and
 * callbacks fire on that thread, so a caller replying to Dart has to move to the main thread
 * itself, as BackupUtil.sendResult does.
 */
package com.brivarex.android.jdxb.req;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The local API of the device's P2P engine, on this machine. Its address is the system property
 * jdxb.local.api. Calls run off the main thread.
 */
public class LocalReq {
    public static final String BASE_PROPERTY = "jdxb.local.api";
    public static final String DEFAULT_BASE = "http://127.0.0.1:31980";
    private static final LocalReq INSTANCE = new LocalReq();
    /**
     * A single client shared by all calls, so OkHttp can reuse its connections.
     */
    private final OkHttpClient client = new OkHttpClient();

    public interface LocalReqCallback {
        void onSuccess(String response);

        void onError(String message);
    }

    private LocalReq() {
    }

    public static LocalReq getInstance() {
        return INSTANCE;
    }

    public static String base() {
        return System.getProperty(BASE_PROPERTY, DEFAULT_BASE);
    }

    /** Learns whether the local API answers, and logs it. */
    public void checkLocalApi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the status and body go to the log and nothing is returned, so this call is
                // purely a probe.
                Request request = new Request.Builder().url(base() + "/api/version").build();
                try (Response response = client.newCall(request).execute()) {
                    Log.i("LocalReq", "local api " + base() + ": " + response.code() + " " + response.body().string());
                } catch (IOException e) {
                    Log.w("LocalReq", "local api " + base() + " does not answer: " + e.getMessage());
                }
            }
        }).start();
    }

    /** Asks the engine to map listenPort on this machine to ip:port behind pid. */
    public void addMapping(String pid, String ip, int port, int rule, int listenPort, final LocalReqCallback callback) {
        // The body is built on the caller's thread, so a JSONException reaches onError there,
        // synchronously, before any thread starts.
        final JSONObject body = new JSONObject();
        try {
            body.put("pid", pid).put("ip", ip).put("port", port).put("rule", rule).put("listenPort", listenPort);
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(base() + "/api/mapping")
                        .post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build();
                try (Response response = client.newCall(request).execute()) {
                    // The body is read before the status is checked, so a failed reply still puts
                    // the engine's text into the error, such as "HTTP 400: ...".
                    String text = response.body().string();
                    if (response.isSuccessful()) {
                        callback.onSuccess(text);
                    } else {
                        callback.onError("HTTP " + response.code() + ": " + text);
                    }
                } catch (IOException e) {
                    // A network error reports only the exception's message.
                    callback.onError(e.getMessage());
                }
            }
        }).start();
    }
}
