/*
 * The static url() and client() are shared with LogUpload. Each instance method builds one request
 * and hands it to send, which runs it on a new thread and calls back on that thread with the body
 * or onFaileure. url() reads the base property on every call.
 */
package com.brivarex.android.jdxb.req;

import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls to the app's cloud API, each on a thread of its own. The API's base address is the system
 * property jdxb.cloud.api, this machine by default.
 */
public class Req {
    public static final String BASE_PROPERTY = "jdxb.cloud.api";
    public static final String DEFAULT_BASE = "http://127.0.0.1:8600";
    /**
     * One client serves every Req instance and LogUpload too.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public interface StringCallback {
        void onSuccess(String response);

        void onFaileure();
    }

    public static OkHttpClient client() {
        return CLIENT;
    }

    public static HttpUrl url(String path) {
        return HttpUrl.get(System.getProperty(BASE_PROPERTY, DEFAULT_BASE) + path);
    }

    /** Signs in with a WeChat authorisation code; the answer is the user as JSON. */
    public void login(String code, StringCallback callback) {
        // A GET request, with the code added as a query parameter.
        send(new Request.Builder()
                .url(url("/api/user/wxlogin").newBuilder().addQueryParameter("code", code).build())
                .build(), callback);
    }

    /** Binds pid to the user uid; t and s are pid's signature (CgiSigner). */
    public void bindPid(String uid, String owcode, String pid, String t, String s, StringCallback callback) {
        // Sent as a form. A null argument becomes an empty field, so all five fields are always
        // present.
        send(new Request.Builder().url(url("/api/device/bind")).post(new FormBody.Builder()
                .add("uid", uid == null ? "" : uid)
                .add("owcode", owcode == null ? "" : owcode)
                .add("pid", pid == null ? "" : pid)
                .add("t", t == null ? "" : t)
                .add("s", s == null ? "" : s)
                .build()).build(), callback);
    }

    private void send(final Request request, final StringCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // body stays null on a non-2xx status and on an I/O error, and both cases lead to
                // onFaileure.
                String body = null;
                try (Response response = CLIENT.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        // The body is read while the response is still open. The callback runs
                        // only after try-with-resources has closed the response.
                        body = response.body().string();
                    } else {
                        Log.w("Req", request.url() + " -> HTTP " + response.code());
                    }
                } catch (IOException e) {
                    Log.w("Req", request.url() + " -> " + e.getMessage());
                }
                // The failure callback gets no detail; the reason reaches only the log.
                if (body != null) {
                    callback.onSuccess(body);
                } else {
                    callback.onFaileure();
                }
            }
        }).start();
    }
}
