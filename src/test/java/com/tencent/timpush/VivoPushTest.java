/*
 * Tests the vivo manager: registration and replay of a recent id, failure paths (wrong brand,
 * missing service package, airplane mode), and OAID from a content provider or system properties.
 * Setup sets the device brand to vivo and installs the push service package, which together let
 * registration go ahead.
 */
package com.tencent.timpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tencent.timpush.vivo.TIMPushVIVOManager;
import com.tencent.timpush.vivo.TIMPushVIVOReflectEntry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Map;

public class VivoPushTest extends PushTestBase {
    @Before
    public void setUp() throws Exception {
        reset(TIMPushVIVOManager.getInstance());
        ShadowBuild.setBrand("vivo");
        install("com.vivo.pushservice");
    }

    private static Object call(String method, Map<String, Object> params, Object callback) {
        return TIMPushVIVOReflectEntry.call(method, params, callback);
    }

    @Test
    public void registerDeliversTheRegIdAndReplaysItWithinTwoSeconds() {
        // Registration answers true, and the callback is checked to run on the main thread.
        assertEquals(true, call("register", params(), core));
        core.await(1);
        assertEquals(0, core.code(0));
        assertTrue(core.msg(0).matches(TOKEN));
        assertTrue(core.onMainThread);

        // With the service package removed, a new register still delivers the same id. The id
        // therefore comes from the stored last result, not from a new request.
        shadowOf(app.getPackageManager()).removePackage("com.vivo.pushservice");
        Core again = new Core();
        assertEquals(true, call("register", params(), again));
        assertEquals(core.msg(0), again.await(1).msg(0));
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        assertEquals(false, call("register", Map.of(), core));
        assertEquals("Context is null", core.msg(0));
        // With another brand, register reports that push is unsupported.
        ShadowBuild.setBrand("other");
        call("register", params(), core);
        assertEquals("VIVO push not supported", core.await(2).msg(1));

        // Each failure case resets the manager first, so a stored result cannot be delivered in
        // place of the failure.
        reset(TIMPushVIVOManager.getInstance());
        ShadowBuild.setBrand("vivo");
        shadowOf(app.getPackageManager()).removePackage("com.vivo.pushservice");
        call("register", params(), core);
        // On the right brand but without the service package, getRegId fails with code 10003.
        assertEquals("VIVO getRegId failed code=10003", core.await(3).msg(2));

        reset(TIMPushVIVOManager.getInstance());
        // The package is still removed here. With airplane mode on, the expected code is 102
        // instead of the getRegId failure.
        airplaneMode();
        call("register", params(), core);
        assertEquals(102, core.await(4).code(3));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oaidComesFromTheIdProvider() {
        assertTrue(((Map<String, Object>) call("getOAID", params(), null)).containsKey("error"));
        assertEquals(false, call("isOAIDSupported", params(), null));
        // A provider answering "vivo-oaid" makes support true and supplies the OAID.
        provide("com.vivo.vms.IdProvider", "vivo-oaid");
        assertEquals(true, call("isOAIDSupported", params(), null));
        assertEquals(Map.of("oaid", "vivo-oaid"), call("getOAID", params(), null));
        // An empty value and a missing row are both reported as errors.
        provide("com.vivo.vms.IdProvider", "");
        assertTrue(((Map<String, Object>) call("getOAID", params(), null)).containsKey("error"));
        provide("com.vivo.vms.IdProvider", null);
        assertTrue(((Map<String, Object>) call("getOAID", params(), null)).containsKey("error"));

        // With both properties at "0" support is false. Setting only the identifier property to
        // "1" turns it true while "supported" stays "0".
        ShadowSystemProperties.override("persist.sys.identifierid.supported", "0");
        ShadowSystemProperties.override("persist.sys.identifierid", "0");
        assertEquals(false, call("isOAIDSupported", params(), null));
        ShadowSystemProperties.override("persist.sys.identifierid", "1");
        assertEquals(true, call("isOAIDSupported", params(), null));
    }
}
