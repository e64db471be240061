/*
 * Stand-in for the P2P channel SDK (outside code, plain stand-in). Only dead code reaches it
 * (MainActivity.connectToRemotePidV2, which nothing calls); it connects to nothing.
 */
package com.wlinkcdn.android.wlchannelsdk;

import java.util.HashMap;

public class WLChannel {
    /** Channel callbacks by remote pid. */
    public final HashMap<String, Object> callbacks = new HashMap<>();

    /** Starts connecting to a remote pid. */
    public void a(String pid) {
    }

    /** Stops connecting to a remote pid. */
    public void stopConnectToDevice(String pid) {
        callbacks.remove(pid);
    }

    /** No device is reachable through this stand-in: -1. */
    public int connectToDevice(String pid, String token, int timeout) {
        return -1;
    }
}
