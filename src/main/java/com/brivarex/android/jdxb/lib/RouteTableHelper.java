/*
 * Reads the kernel IPv4 routing table from /proc/net/route and turns each data row into a
 * RouteInfo with dotted-quad addresses. getRouteTable skips the header line and passes each
 * remaining line to parseRouteLine. That method drops any line it cannot parse, and hexToIp with
 * longToIp converts the hex address fields.
 */
package com.brivarex.android.jdxb.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class RouteTableHelper {

    /**
     * Holds one route row. flags is parsed from hex, while refCnt, use and metric are parsed as
     * decimal.
     */
    public static class RouteInfo {
        public String interfaceName;
        public String destination;
        public String gateway;
        public String mask;
        public int flags;
        public int refCnt;
        public int use;
        public int metric;

        @Override
        public String toString() {
            return "Interface: " + interfaceName + ", Dest: " + destination + ", Gateway: "
                    + gateway + ", Mask: " + mask;
        }
    }

    /**
     * Returns the routes read so far. If an IOException occurs, the list may be partial or empty
     * rather than the error being thrown.
     */
    public static List<RouteInfo> getRouteTable() {
        List<RouteInfo> list = new ArrayList<>();
        try {
            File file = new File("/proc/net/route");
            BufferedReader reader = new BufferedReader(new FileReader(file));

            // 跳过表头行
            String line = reader.readLine();

            // Each data row becomes one entry. Rows that parseRouteLine rejects are left out
            // silently.
            while ((line = reader.readLine()) != null) {
                RouteInfo route = parseRouteLine(line);
                if (route != null) {
                    list.add(route);
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    private static RouteInfo parseRouteLine(String line) {
        if (line == null || line.trim().isEmpty()) {
            return null;
        }

        // Columns are whitespace separated. The first eight are interface, destination, gateway,
        // flags, refcount, use, metric and mask, so shorter rows are rejected.
        String[] parts = line.split("\\s+");
        if (parts.length < 8) return null;

        try {
            RouteInfo info = new RouteInfo();
            info.interfaceName = parts[0];
            info.destination = hexToIp(parts[1]);
            info.gateway = hexToIp(parts[2]);
            info.flags = Integer.parseInt(parts[3], 16);
            info.refCnt = Integer.parseInt(parts[4]);
            info.use = Integer.parseInt(parts[5]);
            info.metric = Integer.parseInt(parts[6]);
            info.mask = hexToIp(parts[7]);
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String hexToIp(String hex) {
        try {
            long ipLong = Long.parseLong(hex, 16);
            // The kernel prints addresses in host byte order.
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                // Example: the field "0100A8C0" parses to 0x0100A8C0, and reversing its bytes
                // gives 0xC0A80001, which is 192.168.0.1.
                ipLong = Integer.reverseBytes((int) ipLong) & 0xFFFFFFFFL;
            }
            return longToIp(ipLong);
        } catch (Exception e) {
            return "0.0.0.0";
        }
    }

    /**
     * Prints the most significant byte first, so 0xC0A80001 gives 192.168.0.1.
     */
    private static String longToIp(long ip) {
        return ((ip >> 24) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                (ip & 0xFF);
    }

}
