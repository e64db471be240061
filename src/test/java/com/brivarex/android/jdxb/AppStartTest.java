/*
 * Drives the app through DartSide method calls under Robolectric. It checks the replies that
 * describe the device and the app, and the keep-screen-on window flag.
 */
package com.brivarex.android.jdxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndAnswersItsIdentity() throws Exception {
        DartSide dart = new DartSide(line -> { });
        MainApplication app = (MainApplication) dart.app;
        // The id is set before getUUID so the reply comes from a known value; the expected uuid is
        // that same text in uppercase.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");

        assertEquals("ABC123", new JSONObject((String) dart.call("getUUID", null).value).getString("uuid"));
        assertEquals("1.0.0", dart.call("getAppVersion", null).value);
        assertEquals("official", dart.call("getAppChan", null).value);
        assertEquals(app.getFilesDir().getAbsolutePath(), dart.call("getFilesDir", null).value);
        // Robolectric's host starts on a mobile network.
        assertEquals(1, new JSONObject((String) dart.call("getNetworkType", null).value).getInt("type"));
        // A method the bridge does not know is answered as not implemented, not as an error.
        assertTrue(dart.call("noSuchMethod", null).notImplemented);
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        DartSide dart = new DartSide(line -> { });
        // Masking with the flag checks just this one bit, whatever other window flags are set.
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Both calls reply with an empty string.
        assertEquals("", dart.call("startKeepScreenOn", null).value);
        assertEquals(flag, dart.activity.getWindow().getAttributes().flags & flag);
        assertEquals("", dart.call("stopKeepScreenOn", null).value);
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & flag);
    }
}
