/*
 * Thin wrappers over android.util.Log that put every SDK message under the one tag XInstallSdk.
 */
package com.pelnotec.xinstall.core.util;

import android.util.Log;

/**
 * The SDK's log.
 */
public final class SdkLogger {
    private static final String TAG = "XInstallSdk";

    private SdkLogger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
