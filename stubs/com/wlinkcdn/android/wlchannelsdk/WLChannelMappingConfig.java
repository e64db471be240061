/* Stand-in for the P2P channel SDK's mapping configuration (outside code, plain stand-in). */
package com.wlinkcdn.android.wlchannelsdk;

public class WLChannelMappingConfig {
}
