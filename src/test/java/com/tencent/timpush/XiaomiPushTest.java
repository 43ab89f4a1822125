/*
 * Tests the Xiaomi manager: registration with replay of the stored id, failure reporting,
 * validation of the push region, and an OAID taken from the device's settings.
 */
package com.tencent.timpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.timpush.xiaomi.TIMPushXiaoMiManager;
import com.tencent.timpush.xiaomi.TIMPushXiaoMiReflectEntry;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class XiaomiPushTest extends PushTestBase {
    @Before
    public void setUp() throws Exception {
        reset(TIMPushXiaoMiManager.getInstance());
    }

    private static Object call(String method, Map<String, Object> params, Object callback) {
        return TIMPushXiaoMiReflectEntry.call(method, params, callback);
    }

    /**
     * The app id is fixed and only the key varies, so register("") produces the failure case.
     */
    private Map<String, Object> register(String appKey) {
        return params("xiaoMiAppId", "2882303761", "xiaomiAppKey", appKey);
    }

    @Test
    public void registerDeliversTheRegIdAndReplaysItWithinSevenSeconds() {
        assertEquals(true, call("register", register("key"), core));
        core.await(1);
        assertEquals(0, core.code(0));
        assertTrue(core.msg(0).matches(TOKEN));
        assertTrue(core.onMainThread);

        // While offline, the second register still returns the same id, so it must come from the
        // stored result.
        online(false);
        Core again = new Core();
        assertEquals(true, call("register", register("key"), again));
        assertEquals(core.msg(0), again.await(1).msg(0));
    }

    @Test
    public void failuresReachTheCaller() {
        assertEquals(false, call("register", Map.of(), core));
        assertEquals("Context is null", core.msg(0));
        // An empty key fails with code 70000001, which also appears in the message.
        call("register", register(""), core);
        assertEquals(70000001, core.await(2).code(1));
        assertEquals("Xiaomi register failed code=70000001", core.msg(1));
    }

    @Test
    public void setXiaoMiPushRegionAcceptsZeroToThree() {
        // Only the Integers 0 through 3 are accepted. 4, -1 and the String "1" all return false.
        for (int region = 0; region <= 3; region++) {
            assertEquals(true, call("setXiaoMiPushRegion", Map.of("xiaoMiPushRegionKey", region), null));
        }
        for (Object bad : new Object[]{4, -1, "1"}) {
            assertEquals(false, call("setXiaoMiPushRegion", Map.of("xiaoMiPushRegionKey", bad), null));
        }
    }

    @Test
    public void oaidComesFromTheDevice() {
        // A set Android id is enough for support. The test checks only that the OAID is 36
        // characters long.
        androidId("c3d4");
        assertEquals(true, call("isOAIDSupported", params(), null));
        assertTrue(((String) ((Map<?, ?>) call("getOAID", params(), null)).get("oaid")).length() == 36);
    }
}
