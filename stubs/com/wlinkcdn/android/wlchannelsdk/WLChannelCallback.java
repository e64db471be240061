/* Stand-in for the P2P channel SDK's channel callback (outside code, plain stand-in). */
package com.wlinkcdn.android.wlchannelsdk;

public class WLChannelCallback {
}
