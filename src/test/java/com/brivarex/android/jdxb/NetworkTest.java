/*
 * Checks how network changes simulated through DartSide show up in the bridge_event channel, in
 * getNetworkType and in getAllNetworkRoutes. switchNetwork sets the active network, and addNetwork
 * adds another network with an interface name and addresses. The method calls then read that state
 * back. Permission denial is set on the app's shadow before the call it affects.
 */
package com.brivarex.android.jdxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void networkChangeReachesTheEventChannelAndGetNetworkType() throws Exception {
        DartSide dart = new DartSide(line -> { });
        dart.switchNetwork("wifi");
        // The first bridge_event line carries data 2 for wifi, the same number getNetworkType then
        // reports.
        assertTrue(dart.lines("event bridge_event: ").get(0).contains("\"data\":2"));
        assertEquals(2, new JSONObject((String) dart.call("getNetworkType", null).value).getInt("type"));
        dart.switchNetwork("ethernet");
        // Ethernet is reported as 3, and no network as 0.
        assertEquals(3, new JSONObject((String) dart.call("getNetworkType", null).value).getInt("type"));
        dart.switchNetwork("none");
        assertEquals(0, new JSONObject((String) dart.call("getNetworkType", null).value).getInt("type"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void routesAreListedWithoutThoseOfTunInterfaces() throws Exception {
        DartSide dart = new DartSide(line -> { });
        dart.switchNetwork("wifi");
        // A VPN network on tun0 is added beside wifi; its routes must be left out of the reply.
        dart.addNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN,
                0, true, NetworkInfo.State.CONNECTED), "tun0", "10.222.222.0", "10.222.222.1");
        Map<String, Object> reply = (Map<String, Object>) dart.call("getAllNetworkRoutes", null).value;
        assertEquals(true, reply.get("success"));
        List<Map<String, Object>> routes = (List<Map<String, Object>>) reply.get("routes");
        // Both remaining routes belong to wlan0, the interface of the wifi network.
        assertEquals(2, routes.size());
        for (Map<String, Object> route : routes) {
            assertEquals("wlan0", route.get("interfaceName"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void noRoutesWithoutTheNetworkStatePermission() throws Exception {
        DartSide dart = new DartSide(line -> { });
        dart.switchNetwork("wifi");
        // With ACCESS_NETWORK_STATE denied, the reply still has a routes list, only an empty one.
        shadowOf(dart.app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Map<String, Object> reply = (Map<String, Object>) dart.call("getAllNetworkRoutes", null).value;
        assertTrue(((List<?>) reply.get("routes")).isEmpty());
    }
}
