/*
 * Checks the mapping method's replies against TunEngine's list of mappings and against the local
 * API whose base address LocalReq.BASE_PROPERTY can override. A kept mapping replies a JSON
 * string, while a refused mapping or an unreachable API replies the integer 0. The property is
 * cleared after each test so that the next test uses the default address.
 */
package com.brivarex.android.jdxb;

import static org.junit.Assert.assertEquals;

import com.brivarex.android.jdxb.req.LocalReq;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import engine.TunEngine;

@RunWith(RobolectricTestRunner.class)
public class MappingTest {

    @After
    public void restoreAddress() {
        System.clearProperty(LocalReq.BASE_PROPERTY);
    }

    /**
     * Only ip and port vary; pid, listenPort 18080 and rule 1 are the same in every call.
     */
    private static Map<String, Object> mapping(String ip, int port) {
        Map<String, Object> args = new HashMap<>();
        args.put("pid", "PID0002");
        args.put("ip", ip);
        args.put("port", port);
        args.put("listenPort", 18080);
        args.put("rule", 1);
        return args;
    }

    @Test
    public void mappingsAreKeptOrRefusedByTheEngine() throws Exception {
        DartSide dart = new DartSide(line -> { });
        JSONObject answer = new JSONObject((String) dart.call("mapping", mapping("192.168.1.20", 8080)).value);
        assertEquals(0, answer.getInt("code"));
        assertEquals(18080, answer.getJSONObject("mapping").getInt("listenPort"));
        assertEquals(1, TunEngine.mappings.size());

        // A host name instead of an IP, and a port above 65535, are each refused with 0 and leave
        // the one stored mapping in place.
        assertEquals(0, dart.call("mapping", mapping("nas.local", 8080)).value);
        assertEquals(0, dart.call("mapping", mapping("192.168.1.20", 70000)).value);
        assertEquals(1, TunEngine.mappings.size());
    }

    @Test
    public void mappingRepliesZeroWhenTheApiIsDown() {
        DartSide dart = new DartSide(line -> { });
        // Nothing is expected to listen on loopback port 1, so the API cannot be reached.
        System.setProperty(LocalReq.BASE_PROPERTY, "http://127.0.0.1:1");
        assertEquals(0, dart.call("mapping", mapping("192.168.1.20", 8080)).value);
    }
}
