/*
 * Keeps the last screen state in each receiver instance and logs it on every broadcast received.
 */
package com.brivarex.android.jdxb.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Notes when the screen goes on or off.
 */
public class ScreenReceiver extends BroadcastReceiver {
    /**
     * Reads true until the first screen-off arrives. Any other action leaves it unchanged but is
     * still logged.
     */
    private boolean screenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOn = true;
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = false;
        }
        Log.i("ScreenReceiver", "screen on: " + screenOn);
    }
}
