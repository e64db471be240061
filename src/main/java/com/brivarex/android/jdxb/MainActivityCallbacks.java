/*
 * Adapts one MainActivity to two callback interfaces: Flutter method-channel calls go to
 * MainActivity.dispatchMethodCall and activity results go to MainActivity.onVpnPermissionResult,
 * each with the stored activity, so one object can be registered for both.
 */
package com.brivarex.android.jdxb;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Forwards callbacks to MainActivity.
 */
public final class MainActivityCallbacks implements MethodChannel.MethodCallHandler, ActivityResultCallback<ActivityResult> {
    /**
     * Set once at construction; every callback targets this activity.
     */
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity.dispatchMethodCall(activity, call, result);
    }

    @Override
    public void onActivityResult(ActivityResult value) {
        MainActivity.onVpnPermissionResult(activity, value);
    }
}
