/*
 * Checks photoPermissions and requestPhotoPermissions against permission answers given through
 * DartSide. A request is started with a 50 ms wait and answered afterwards, so its reply is read
 * only after the answer. The show and hide tip events around each request are counted from
 * DartSide's printed lines.
 */
package com.brivarex.android.jdxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoPermissionTest {

    /**
     * The call returns before the answer, so the reply is filled in only once answerPermissions
     * runs.
     */
    private static DartSide.Reply request(DartSide dart, boolean grant) {
        DartSide.Reply reply = dart.call("requestPhotoPermissions", null, 50);
        dart.answerPermissions(grant);
        return reply;
    }

    @Test
    public void requestAnswersTrueWhenGrantedAndFalseWhenDenied() {
        DartSide dart = new DartSide(line -> { });
        assertEquals(false, dart.call("photoPermissions", null).value);

        assertEquals(true, request(dart, true).value);
        // A granted request shows the tips once and hides them once.
        assertEquals(1, dart.lines("event bridge_show_permission_tips: ").size());
        assertEquals(1, dart.lines("event bridge_hide_permission_tips: ").size());
        assertEquals(true, dart.call("photoPermissions", null).value);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(dart.app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals(false, request(dart, false).value);
        // The second show event, sent for the denied request, must mention onShowPermissionTips.
        assertTrue(dart.lines("event bridge_show_permission_tips: ").get(1).contains("onShowPermissionTips"));
    }
}
