/*
 * Reads the IP routing table that Android exposes through ConnectivityManager link properties and
 * turns each system RouteInfo into a NetworkRouteInfo holding only strings and a flag.
 * getActiveNetworkRoutes covers the current active network. getAllNetworkRoutesComplete walks
 * every network the system reports and concatenates their routes in that order, without removing
 * duplicates. Both first check ACCESS_NETWORK_STATE at runtime and return an empty, non-null list
 * whenever the permission, the service, the network or its link properties are missing.
 * NetworkRouteInfo can be flattened to a Map and rebuilt from one.
 */
package com.brivarex.android.jdxb.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the class caches no routes and each call queries the system again.
 */
public class NetworkRouteHelper {
    private static final String TAG = "NetworkRoute";

    /**
     * 路由信息类
     */
    public static class NetworkRouteInfo {
        public String destination;       // 目标网络地址
        public String gateway;          // 网关地址
        public String interfaceName;    // 网络接口名称
        public String type;             // 路由类型
        public boolean isDefaultRoute;  // 是否默认路由

        @Override
        public String toString() {
            // Only interfaceName is replaced by N/A; other null fields print as the text null.
            return "Route{" +
                    "目标: " + destination +
                    ", 网关: " + gateway +
                    ", 接口: " + (interfaceName != null ? interfaceName : "N/A") +
                    ", 类型: " + type +
                    ", 默认路由: " + isDefaultRoute +
                    '}';
        }

        /**
         * 转换为Map
         */
        public Map<String, Object> toMap() {
            // Each null string becomes an empty string, so a round trip through fromMap yields ""
            // rather than null for those fields.
            Map<String, Object> map = new HashMap<>();
            map.put("destination", destination != null ? destination : "");
            map.put("gateway", gateway != null ? gateway : "");
            map.put("interfaceName", interfaceName != null ? interfaceName : "");
            map.put("type", type != null ? type : "");
            map.put("isDefaultRoute", isDefaultRoute);
            return map;
        }

        /**
         * 从Map创建NetworkRouteInfo
         */
        public static NetworkRouteInfo fromMap(Map<String, Object> map) {
            NetworkRouteInfo info = new NetworkRouteInfo();
            // The map must hold Strings under these keys; a value of another type throws
            // ClassCastException, and a missing isDefaultRoute entry throws NullPointerException
            // when unboxed.
            info.destination = (String) map.get("destination");
            info.gateway = (String) map.get("gateway");
            info.interfaceName = (String) map.get("interfaceName");
            info.type = (String) map.get("type");
            info.isDefaultRoute = (Boolean) map.get("isDefaultRoute");
            return info;
        }

        /**
         * 获取简短描述
         */
        public String toShortString() {
            return destination + " → " + gateway + " (" + type + ")";
        }
    }

    /**
     * 将系统RouteInfo转换为NetworkRouteInfo格式
     */
    private static NetworkRouteInfo convertToNetworkRouteInfo(android.net.RouteInfo systemRoute) {
        NetworkRouteInfo route = new NetworkRouteInfo();

        // 目标地址
        if (systemRoute.getDestination() != null) {
            route.destination = systemRoute.getDestination().toString();
        } else {
            // A route without a destination prefix is labelled default here and flagged as a
            // default route below, although getRouteType reports it as UNKNOWN.
            route.destination = "default";
        }

        // 网关
        if (systemRoute.getGateway() != null) {
            route.gateway = systemRoute.getGateway().getHostAddress();
        } else {
            // This IPv4 placeholder is used for every route without a gateway, IPv6 routes
            // included.
            route.gateway = "0.0.0.0";
        }

        // 网络接口
        route.interfaceName = systemRoute.getInterface();

        // 路由类型
        route.type = getRouteType(systemRoute);

        // 是否默认路由
        route.isDefaultRoute = systemRoute.getDestination() == null ||
                systemRoute.getDestination().toString().equals("0.0.0.0/0") ||
                systemRoute.getDestination().toString().equals("::/0");

        return route;
    }

    /**
     * 获取当前活动网络的路由表
     */
    @SuppressLint("MissingPermission")
    public static List<NetworkRouteInfo> getActiveNetworkRoutes(Context context) {
        List<NetworkRouteInfo> routes = new ArrayList<>();

        if (!hasNetworkStatePermission(context)) {
            Log.w(TAG, "缺少ACCESS_NETWORK_STATE权限");
            return routes;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return routes;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return routes;
        }

        LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
        if (linkProperties == null) {
            return routes;
        }

        // 获取路由表
        for (android.net.RouteInfo systemRoute : linkProperties.getRoutes()) {
            NetworkRouteInfo route = convertToNetworkRouteInfo(systemRoute);
            routes.add(route);
        }

        return routes;
    }

    /**
     * 获取完整的网络路由表（包括所有网络）
     */
    @SuppressLint("MissingPermission")
    public static List<NetworkRouteInfo> getAllNetworkRoutesComplete(Context context) {
        List<NetworkRouteInfo> allRoutes = new ArrayList<>();

        if (!hasNetworkStatePermission(context)) {
            return allRoutes;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return allRoutes;
        }

        // 获取所有网络
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null) {
            return allRoutes;
        }

        // A network whose link properties come back null is skipped without affecting the others.
        for (Network network : networks) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);

            if (linkProperties != null) {
                // 添加这个网络的所有路由
                for (android.net.RouteInfo systemRoute : linkProperties.getRoutes()) {
                    NetworkRouteInfo route = convertToNetworkRouteInfo(systemRoute);
                    allRoutes.add(route);
                }
            }
        }

        return allRoutes;
    }

    /**
     * 获取路由类型描述
     */
    private static String getRouteType(android.net.RouteInfo route) {
        if (route.getDestination() == null) {
            return "UNKNOWN";
        }

        String dest = route.getDestination().toString();

        if (dest.equals("0.0.0.0/0") || dest.equals("::/0")) {
            return "DEFAULT";
        } else if (dest.equals("127.0.0.0/8")) {
            return "LOOPBACK";
        } else if (dest.contains("224.0.0.0")) {
            return "MULTICAST";
        } else if (dest.contains("255.255.255.255")) {
            return "BROADCAST";
        } else {
            return "STATIC";
        }
    }

    /**
     * 检查是否有网络状态权限
     */
    private static boolean hasNetworkStatePermission(Context context) {
        // Anything other than PERMISSION_GRANTED yields false, which makes both public methods
        // return an empty list.
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
    }
}
