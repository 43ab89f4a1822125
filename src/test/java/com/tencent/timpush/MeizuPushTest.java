/*
 * Exercises the Meizu manager's reflective entry: push-id registration, failure reporting, brand
 * detection and OAID lookup from a content provider. The singleton is reset before each test.
 */
package com.tencent.timpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.timpush.meizu.TIMPushMeiZuManager;
import com.tencent.timpush.meizu.TIMPushMeiZuReflectEntry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

public class MeizuPushTest extends PushTestBase {
    @Before
    public void setUp() throws Exception {
        reset(TIMPushMeiZuManager.getInstance());
    }

    private static Object call(String method, Map<String, Object> params, Object callback) {
        return TIMPushMeiZuReflectEntry.call(method, params, callback);
    }

    @Test
    public void registerDeliversThePushIdThroughTheReceiver() {
        // Both app id and key are supplied. The id reaches the callback through a receiver, as the
        // test name states.
        assertEquals(true, call("register", params("meiZuAppId", "123", "meiZuAppKey", "key"), core));
        core.await(1);
        // Advancing the main looper eleven seconds lets any delayed callback fire. The size check
        // then proves that only one result was delivered.
        idle(11);
        assertEquals(1, core.results.size());
        assertEquals(0, core.code(0));
        assertTrue(core.msg(0).matches(TOKEN));
    }

    @Test
    public void failuresReachTheCaller() {
        assertEquals(false, call("register", Map.of(), core));
        assertEquals("Context is null", core.msg(0));
        // An empty app key fails with code 110000, which also appears in the message.
        call("register", params("meiZuAppId", "123", "meiZuAppKey", ""), core);
        assertEquals(110000, core.await(2).code(1));
        assertEquals("Meizu register failed code=110000", core.msg(1));
    }

    @Test
    public void isMeiZuDeviceFollowsTheBrand() {
        ShadowBuild.setBrand("Meizu");
        // The params are null, so the answer can depend only on the device brand.
        assertEquals(true, call("isMeiZuDeviceMethod", null, null));
        ShadowBuild.setBrand("other");
        assertEquals(false, call("isMeiZuDeviceMethod", null, null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oaidComesFromTheOpenIdProvider() {
        assertEquals(false, call("isOAIDSupported", params(), null));
        assertTrue(((Map<String, Object>) call("getOAID", params(), null)).containsKey("error"));
        // Registers a provider for that authority that answers "mz-oaid". This makes support true
        // and supplies the OAID.
        provide("com.meizu.flyme.openidsdk", "mz-oaid");
        assertEquals(true, call("isOAIDSupported", params(), null));
        assertEquals(Map.of("oaid", "mz-oaid"), call("getOAID", params(), null));
    }
}
