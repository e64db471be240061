/*
 * Both lookups start from the system's active network. activeLink gives its LinkProperties, and
 * activeInterface maps its interface name to a NetworkInterface, falling back to the first
 * interface that is up and not loopback. A lookup that finds nothing returns an empty string
 * rather than null.
 */
package com.brivarex.android.jdxb.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The MAC address and the IPv4 address of the active network's interface.
 */
public class NetworkInfoUtils {

    public static String getMacAddress(Context context) {
        try {
            NetworkInterface nif = activeInterface(context);
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            // With no interface, or an interface without a hardware address, the result is "".
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // %02X prints a byte as two uppercase hex digits without a sign, so the bytes
                // {0x0A, (byte) 0xAB} read "0A:AB".
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLocalIpAddress(Context context) {
        LinkProperties link = activeLink(context);
        if (link != null) {
            // The first IPv4 address on the active link wins, and IPv6 addresses are skipped.
            for (LinkAddress address : link.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        // This is reached when there is no active link or the link has no IPv4 address; the
        // interface's own addresses are tried next.
        try {
            NetworkInterface nif = activeInterface(context);
            if (nif != null) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    private static LinkProperties activeLink(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is null when the manager is missing or no network is active, which sends
        // callers to their fallbacks.
        Network network = manager == null ? null : manager.getActiveNetwork();
        return network == null ? null : manager.getLinkProperties(network);
    }

    /** The active network's interface, else the first interface that is up and not loopback. */
    private static NetworkInterface activeInterface(Context context) throws Exception {
        LinkProperties link = activeLink(context);
        if (link != null && link.getInterfaceName() != null) {
            NetworkInterface nif = NetworkInterface.getByName(link.getInterfaceName());
            if (nif != null) {
                return nif;
            }
        }
        // The enumeration's order decides, so when several interfaces are up, the first one listed
        // is returned.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isUp() && !nif.isLoopback()) {
                return nif;
            }
        }
        return null;
    }
}
