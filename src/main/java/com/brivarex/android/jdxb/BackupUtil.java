/*
 * Both helpers reply to a Flutter MethodChannel.Result. sendResult posts the success reply to the
 * main looper, so it can be called from any worker thread. sendError logs and replies at once, on
 * whatever thread calls it.
 */
package com.brivarex.android.jdxb;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

/**
 * Replies to the Dart side, shared by the bridge's handlers.
 */
public final class BackupUtil {
    private BackupUtil() {
    }

    /** Replies value on the main thread, where the channel's replies belong. */
    public static void sendResult(final String value, final MethodChannel.Result result) {
        // A new Handler is made on each call. value and result are final so the posted Runnable
        // still holds them after the caller has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                result.success(value);
            }
        });
    }

    /** Replies an error whose code is where the call failed and whose message carries the cause. */
    public static void sendError(Exception e, StringBuilder message, MethodChannel.Result result, String where, Object details) {
        // Only the prefix is logged. The cause's message is appended afterwards, which changes the
        // caller's StringBuilder in place.
        Log.e(where, message.toString(), e);
        result.error(where, message.append(e.getMessage()).toString(), details);
    }
}
