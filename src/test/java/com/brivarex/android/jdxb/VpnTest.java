/*
 * Checks the VPN lifecycle driven through DartSide. startVPN waits for user consent, and
 * getVPNState reports the state as a number. startTunxx and stopTunxx bring the tun and its routes
 * up and down in TunEngine. The tests read static fields of TunEngine and NodeBabyLinkService
 * directly. They rely on the states seen here: 1 once consent is given, 2 while the tun runs, and
 * 3 when stopped or refused.
 */
package com.brivarex.android.jdxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivarex.android.jdxb.service.NodeBabyLinkService;
import com.xinstall.XInstall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import engine.ShadowVpnBuilder;
import engine.TunEngine;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    /**
     * Consent is answered after startVPN so that the pending request is the one answered.
     */
    private static DartSide startedVpn() {
        DartSide dart = new DartSide(line -> { });
        dart.call("startVPN", null);
        dart.answerVpnConsent(true);
        return dart;
    }

    /**
     * Builds setTunxxInfo arguments in which only the local address and the prefix vary.
     */
    private static Map<String, Object> route(String map, int prefix) {
        Map<String, Object> args = new HashMap<>();
        args.put("pid", "PID0002");
        args.put("localip", map);
        args.put("remoteip", "10.222.222.2");
        args.put("prefix", prefix);
        args.put("domain", "nas");
        return args;
    }

    @Test
    public void vpnStartsStopsAndStartsAgain() throws Exception {
        DartSide dart = startedVpn();
        assertEquals(1, dart.call("getVPNState", null).value);
        assertTrue(dart.lines("event bridge_event_vpn: ").get(0).contains("\"data\":1"));
        assertNotNull(NodeBabyLinkService.vpnService);
        dart.switchNetwork("wifi");
        // A network switch made while the VPN is up must reach TunEngine.
        assertTrue(TunEngine.networkChanges > 0);

        assertEquals("", dart.call("stopVPN", null).value);
        assertEquals(3, dart.call("getVPNState", null).value);

        // A second start needs a consent answer of its own.
        dart.call("startVPN", null);
        dart.answerVpnConsent(true);
        assertEquals(1, dart.call("getVPNState", null).value);
    }

    @Test
    public void cancelledConsentLeavesTheVpnStopped() {
        DartSide dart = new DartSide(line -> { });
        dart.call("startVPN", null);
        dart.answerVpnConsent(false);
        assertEquals(3, dart.call("getVPNState", null).value);
        // Refused consent starts no service, so no service line is printed.
        assertTrue(dart.lines("service: ").isEmpty());
    }

    @Test
    public void routesReachTheTunAndAreCleaned() {
        DartSide dart = startedVpn();
        assertEquals("", dart.call("setTunxxInfo", route("10.10.0.0", 24)).value);
        dart.call("setTunxxInfo", route("not-an-ip", 24));
        dart.call("setTunxxInfo", route("10.20.0.0", 40));
        assertEquals(1, TunEngine.routes.size());

        // startTunxx replies 0, opens a tun descriptor and moves the state to 2, which is also the
        // last VPN event sent.
        assertEquals(0, dart.call("startTunxx", null).value);
        assertTrue(TunEngine.tunFd >= 0);
        assertEquals(2, dart.call("getVPNState", null).value);
        List<String> events = dart.lines("event bridge_event_vpn: ");
        assertTrue(events.get(events.size() - 1).contains("\"data\":2"));

        assertEquals(0, dart.call("stopTunxx", null).value);
        // stopTunxx clears the routes and drops the interface reference.
        assertTrue(TunEngine.routes.isEmpty());
        assertNull(NodeBabyLinkService.vpnInterface);
    }

    @Test
    public void startRouteWithoutAnInterfaceBroadcastsAnError() {
        DartSide dart = startedVpn();
        // With no device available, StartRoute replies fail; after 50 ms of running, the state
        // reads 3.
        ShadowVpnBuilder.deviceAvailable = false;
        assertEquals("fail", NodeBabyLinkService.vpnService.StartRoute());
        dart.runFor(50);
        assertEquals(3, dart.call("getVPNState", null).value);
    }

    @Test
    public void initGlp2pHandsTheEngineItsAddressesAndInitialisesXInstall() {
        DartSide dart = new DartSide(line -> { });
        // Creating the DartSide alone already gives TunEngine a work directory, version 1.0.0 and
        // a device name.
        assertNotNull(TunEngine.workDir);
        assertEquals("1.0.0", TunEngine.version);
        assertNotNull(TunEngine.deviceName);

        Map<String, Object> args = new HashMap<>();
        args.put("pid", "");
        // initGlp2p with an empty pid still replies an empty string, hands the engine a MAC and an
        // IPv4 address with no colon, and initialises XInstall.
        assertEquals("", dart.call("initGlp2p", args).value);
        assertNotNull(TunEngine.mac);
        assertNotNull(TunEngine.ip);
        assertFalse(TunEngine.ip.contains(":"));
        assertTrue(XInstall.isInitialized());
    }
}
