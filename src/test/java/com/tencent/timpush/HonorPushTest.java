/*
 * Drives the plug-in's reflection entry under a simulated brand. register answers through the
 * callback, a newer register supersedes an older one, and failures and the timeout reach the
 * caller. The OAID calls depend on an installed package and on settings. setUp resets the
 * manager's shared instance so state does not carry from one test to the next.
 */
package com.tencent.timpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.tencent.timpush.honor.TIMPushHonorManager;
import com.tencent.timpush.honor.TIMPushHonorReflectEntry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

public class HonorPushTest extends PushTestBase {
    @Before
    public void setUp() throws Exception {
        reset(TIMPushHonorManager.getInstance());
        ShadowBuild.setBrand("HONOR");
    }

    private static Object call(String method, Map<String, Object> params, Object callback) {
        return TIMPushHonorReflectEntry.call(method, params, callback);
    }

    @Test
    public void registerDeliversOneTokenToTheLatestCallerOnTheMainThread() {
        Core first = new Core();
        assertEquals(true, call("register", params(), first));
        // The second register supersedes the first: core gets one token on the main thread, while
        // first is answered once with 800008, the code the timeout case also reports.
        assertEquals(true, call("register", params(), core));
        core.await(1);
        // Idling further shows that no second result, such as a timeout, follows the delivered
        // token.
        idle(11);
        assertEquals(1, core.results.size());
        assertEquals(0, core.code(0));
        assertTrue(core.msg(0).matches(TOKEN));
        assertTrue(core.onMainThread);
        assertEquals(1, first.results.size());
        assertEquals(800008, first.code(0));
    }

    @Test
    public void failuresReachTheCaller() {
        // Without a context the call returns false and reports before any wait.
        assertEquals(false, call("register", Map.of(), core));
        assertEquals("Context is null", core.msg(0));

        ShadowBuild.setBrand("other");
        call("register", params(), core);
        // Any brand other than HONOR fails with -1; results accumulate in core, so each check
        // reads the next index.
        assertEquals("Honor push not supported", core.await(2).msg(1));
        assertEquals(-1, core.code(1));

        ShadowBuild.setBrand("HONOR");
        airplaneMode();
        call("register", params(), core);
        assertEquals(8002002, core.await(3).code(2));
    }

    @Test
    public void silenceEndsInTheTimeoutUnlessItIsOff() {
        online(false);
        call("register", params(), core);
        // Nothing has arrived after idle(9), but the timeout has after one more idle(1), so it
        // falls in that last step.
        idle(9);
        assertEquals(0, core.results.size());
        idle(1);
        assertEquals(800008, core.code(0));
        assertEquals("Honor token timeout", core.msg(0));

        Core noTimeout = new Core();
        // With enableTokenRequestTimeout false, twice that wait still brings nothing.
        call("register", params("enableTokenRequestTimeout", false), noTimeout);
        idle(20);
        assertEquals(0, noTimeout.results.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oaidComesFromTheAdsIdentifierService() {
        assertEquals(false, call("isOAIDSupported", params(), null));
        assertTrue(((Map<String, Object>) call("getOAID", params(), null)).containsKey("error"));
        install("com.hihonor.id");
        androidId("a1b2");
        assertEquals(true, call("isOAIDSupported", params(), null));
        // Once the package and an Android ID are present, the oaid is a 36-character string.
        assertTrue(((String) ((Map<String, Object>) call("getOAID", params(), null)).get("oaid")).length() == 36);
        // With limit_ad_tracking set to 1 the answer holds only limited=true and no id.
        Settings.Global.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        assertEquals(Map.of("limited", true), call("getOAID", params(), null));
        // Null params give false or a context error, and an unknown method gives false.
        assertEquals(false, call("isOAIDSupported", null, null));
        assertEquals(Map.of("error", "context is null"), call("getOAID", null, null));
        assertEquals(false, call("unknown", params(), null));
    }
}
