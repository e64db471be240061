/*
 * Checks wechatLoginCode and wechatLogin, whose replies wait for a code answered through DartSide.
 * The stored sign-in is read back through UserInfo.
 */
package com.brivarex.android.jdxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brivarex.android.jdxb.service.UserInfo;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    @Rule
    public CloudStandIn cloudStandIn = new CloudStandIn();

    /**
     * Starts the call with a 100 ms wait, answers it with the code, then runs DartSide in 20 ms
     * steps until the reply is done or 100 steps pass.
     */
    private static DartSide.Reply signIn(DartSide dart, String method, String code) {
        DartSide.Reply reply = dart.call(method, null, 100);
        dart.answerWeChat(code);
        // The loop ends after 100 steps even when the reply is not done, so callers check done
        // themselves.
        for (int i = 0; i < 100 && !reply.done; i++) {
            dart.runFor(20);
        }
        return reply;
    }

    @Test
    public void wechatLoginCodeRepliesTheCode() throws Exception {
        DartSide dart = new DartSide(line -> { });
        assertEquals("CODE-1", new JSONObject((String) signIn(dart, "wechatLoginCode", "CODE-1").value).getString("code"));
        // The code is broadcast to this app alone.
        Intent sent = shadowOf(dart.app).getBroadcastIntents().stream()
                .filter(intent -> "WX_LOGIN_CODE".equals(intent.getAction())).findFirst().get();
        // The package set on the intent limits the broadcast to this app.
        assertEquals(dart.app.getPackageName(), sent.getPackage());
    }

    @Test
    public void wechatLoginSignsInOnceForACode() throws Exception {
        DartSide dart = new DartSide(line -> { });
        JSONObject user = new JSONObject((String) signIn(dart, "wechatLogin", "CODE-2").value);
        UserInfo stored = new UserInfo(dart.app);
        assertEquals(stored.uid, user.getString("uid"));
        assertEquals(stored.unionid, user.getString("unionid"));
        assertFalse(stored.unionid.isEmpty());
        // The sign-in's callback thread ends once the user is stored.
        boolean callbackRunning = true;
        // The stack traces of all threads are scanned every 20 ms, for about two seconds at most,
        // until no frame named onLogin is left.
        for (int i = 0; i < 100 && callbackRunning; i++) {
            Thread.sleep(20);
            callbackRunning = Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(frame -> frame.getMethodName().equals("onLogin"));
        }
        assertFalse(callbackRunning);

        // Once the stored user is cleared, the same code must not sign in again: the reply never
        // completes and no unionid is stored.
        new UserInfo(dart.app).clearUserInfo();
        assertFalse(signIn(dart, "wechatLogin", "CODE-2").done);
        assertEquals("", new UserInfo(dart.app).unionid);
    }
}
