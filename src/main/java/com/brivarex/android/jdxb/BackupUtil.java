package com.brivarex.android.jdxb;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import org.apache.log4j.Logger;

/**
 * Small helpers shared by the bridge and the backup classes: replies to the Dart side on the main
 * thread, and the string and log pieces their callers build.
 */
public final class BackupUtil {
    private BackupUtil() {
    }

    /** Replies value on the main thread, where the channel's replies belong. */
    public static void sendResult(final String value, final MethodChannel.Result result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                result.success(value);
            }
        });
    }

    /** Replies an error whose code is where the call failed and whose message carries the cause. */
    public static void sendError(Exception e, StringBuilder message, MethodChannel.Result result, String where, Object details) {
        Log.e(where, message.toString(), e);
        result.error(where, message.append(e.getMessage()).toString(), details);
    }

    public static void logInfo(Logger logger, String label, String value) {
        logger.info(label + value);
    }

    public static void logResult(int result, String label, String tag) {
        Log.d(tag, label + result);
    }

    public static void closeCursor(Cursor cursor) {
        cursor.close();
    }

    public static String concatPath(StringBuilder sb, String base, String path) {
        return sb.append(base).append(path).toString();
    }

    public static String appendAndBuild(StringBuilder sb, String value, String end) {
        return sb.append(value).append(end).toString();
    }

    public static StringBuilder newLogBuilder(int code, String before, String after) {
        return new StringBuilder(before).append(code).append(after);
    }

    public static StringBuilder buildCountLog(int count, String before, String after) {
        return new StringBuilder(before).append(count).append(after);
    }

    public static StringBuilder joinParts(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb;
    }
}
