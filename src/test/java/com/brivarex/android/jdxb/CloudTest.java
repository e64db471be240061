package com.brivarex.android.jdxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.brivarex.android.jdxb.req.Req;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    @Rule
    public CloudStandIn cloudStandIn = new CloudStandIn();

    private static void waitFor(DartSide dart, java.util.function.BooleanSupplier condition) {
        // Waits up to 200 rounds of 20 ms, about 4 s, without asserting, so the caller's own check
        // reports a timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            dart.runFor(20);
        }
    }

    @Test
    public void autoBindPidBindsTheSignedPid() {
        DartSide dart = new DartSide(line -> { });
        Settings.Secure.putString(dart.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        Map<String, Object> args = new HashMap<>();
        args.put("uid", "u1");
        args.put("owcode", "ow1");
        args.put("pid", "");
        assertEquals(true, dart.call("autoBindPid", args).value);
        waitFor(dart, () -> cloudStandIn.server.bindings.containsKey("u1"));
        // An empty pid makes the app bind the Android ID set above, which arrives upper-cased:
        // "a1b2" becomes "A1B2".
        assertEquals(Arrays.asList("A1B2"), Arrays.asList(cloudStandIn.server.bindings.get("u1").toArray()));

        args.remove("pid");
        // With no pid key at all, the call answers with the AUTO_BIND_FAILED error instead of
        // true.
        assertEquals("AUTO_BIND_FAILED", dart.call("autoBindPid", args).errorCode);
    }

    @Test
    public void aBindingWhoseSignatureDoesNotMatchIsRefused() throws Exception {
        AtomicBoolean failed = new AtomicBoolean();
        new Req().bindPid("u2", "ow2", "PID9", "1", "2", new Req.StringCallback() {
            public void onSuccess(String response) {
            }

            public void onFaileure() {
                failed.set(true);
            }
        });
        // No DartSide pumps here, so the test sleeps in 10 ms steps, about 2 s at most; the
        // AtomicBoolean makes the flag set in the callback visible to this loop.
        for (int i = 0; i < 200 && !failed.get(); i++) {
            Thread.sleep(10);
        }
        assertTrue(failed.get());
        assertFalse(cloudStandIn.server.bindings.containsKey("u2"));
    }

    @Test
    public void theLogFileIsUploadedUnderThePid() throws Exception {
        DartSide dart = new DartSide(line -> { });
        File log = new File(dart.app.getExternalFilesDir(null), "logs/jdxb.log");
        assertTrue(log.length() > 0);

        JSONObject none = new JSONObject((String) dart.call("uploadLogFile", null).value);
        // Before a log file is set, an upload answers ret 1.
        assertEquals(1, none.getInt("ret"));

        Map<String, Object> args = new HashMap<>();
        args.put("path", log.getPath());
        assertEquals("", dart.call("setLogFile", args).value);
        assertEquals(0, new JSONObject((String) dart.call("uploadLogFile", null).value).getInt("ret"));
        File[] stored = cloudStandIn.folder.resolve("logs").toFile().listFiles()[0].listFiles();
        assertEquals("jdxb.log.gz", stored[0].getName());
        assertTrue(Files.size(stored[0].toPath()) > 0);
    }
}
