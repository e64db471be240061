/*
 * Reduces each connectivity broadcast to one int, taken from the active network's type, and sends
 * it again as Constants.ACTION_NETWORKCHANGE to this app only.
 */
package com.brivarex.android.jdxb.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivarex.android.jdxb.lib.Constants;

/**
 * Turns the system's connectivity change into the app's own broadcast, with the network type:
 * 0 none, 1 mobile, 2 wifi, 3 ethernet, 4 other.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so a receiver registered for more actions sends nothing
        // extra.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // type stays 0 when there is no manager or no active network.
        int type = 0;
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    type = 1;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = 2;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    type = 3;
                    break;
                // Any other type, VPN for example, reads as 4.
                default:
                    type = 4;
            }
        }
        Intent change = new Intent(Constants.ACTION_NETWORKCHANGE);
        // setPackage keeps the broadcast inside this app; receivers in other apps do not get it.
        change.setPackage(context.getPackageName());
        // For example, joining Wi-Fi sends type 2.
        change.putExtra("type", type);
        context.sendBroadcast(change);
    }
}
