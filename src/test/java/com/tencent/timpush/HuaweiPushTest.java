/*
 * Drives the Huawei manager's reflective entry point with map parameters and a recording callback,
 * and checks the registration token, failure reports and OAID lookup. Each test starts from a
 * manager whose context, callback and last-result fields are cleared, because the manager is a
 * singleton shared across tests. Callback results land in core's list in arrival order, so the
 * indexes a test reads follow the order of its calls.
 */
package com.tencent.timpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.agconnect.config.LazyInputStream;
import com.tencent.timpush.huawei.TIMPushHuaWeiManager;
import com.tencent.timpush.huawei.TIMPushHuaWeiReflectEntry;
import com.uodis.opendevice.aidl.OpenDeviceIdentifierService;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HuaweiPushTest extends PushTestBase {
    @Before
    public void setUp() throws Exception {
        // Clears the singleton's state so a result stored by an earlier test is not delivered
        // again here.
        reset(TIMPushHuaWeiManager.getInstance());
    }

    /**
     * Every call goes by method name through the reflective entry. The return value is the
     * synchronous answer; later outcomes arrive on the callback.
     */
    private static Object call(String method, Map<String, Object> params, Object callback) {
        return TIMPushHuaWeiReflectEntry.call(method, params, callback);
    }

    /**
     * Replaces the app id in the services configuration with a JSON document whose client.app_id
     * holds the given text, so register reads that value.
     */
    private void overlayAppId(String appId) {
        // The text is spliced in without escaping, so it must not contain quotes or backslashes.
        String json = "{\"client\":{\"app_id\":\"" + appId + "\"}}";
        AGConnectServicesConfig.fromContext(app).overlayWith(new LazyInputStream(app) {
            @Override
            public InputStream get(Context context) {
                return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    @Test
    public void initPushForUniThenRegisterDeliversTheToken() {
        // initPushForUni answers true and needs no callback.
        assertEquals(true, call("initPushForUni", params(), null));
        assertEquals(true, call("register", params(), core));
        // The token arrives asynchronously, so the test waits for the first callback before
        // reading index 0.
        core.await(1);
        assertEquals(0, core.code(0));
        assertTrue(core.msg(0).matches(TOKEN));
    }

    @Test
    public void failuresReachTheCaller() {
        // Without "context" the call returns false and still reports through the callback. That is
        // why index 0 can be read without waiting.
        assertEquals(false, call("register", Map.of(), core));
        assertEquals("Context is null", core.msg(0));
        // The empty app id gives the second result and the non-numeric one the third. Each await
        // waits for the running total, not for new results only.
        overlayAppId("");
        call("register", params(), core);
        assertEquals("Huawei appId missing", core.await(2).msg(1));
        overlayAppId("not-a-number");
        call("register", params(), core);
        // A non-numeric app id reports this numeric code instead of the missing-id message.
        assertEquals(907135002, core.await(3).code(2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oaidComesFromTheBoundIdentifierService() {
        // Before the package is installed and a service is bound, support is false and getOAID
        // returns a map with an "error" key.
        assertEquals(false, call("isOAIDSupported", params(), null));
        assertTrue(((Map<String, Object>) call("getOAID", params(), null)).containsKey("error"));

        install("com.huawei.hwid");
        // The one-element array lets the anonymous stub read a flag that the test flips later.
        boolean[] limited = {false};
        // Binding to this action in this package is routed to the stub below, so getOAID talks to
        // the test's service.
        Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.huawei.hwid", "OpenIdsService"), new OpenDeviceIdentifierService.Stub() {
                    @Override
                    public String getOaid() {
                        return "hw-oaid";
                    }

                    @Override
                    public boolean isOaidTrackLimited() {
                        return limited[0];
                    }
                });
        assertEquals(true, call("isOAIDSupported", params(), null));
        // getOAID blocks until the binder connection arrives, and the main looper delivers it, so
        // the call has to run on another thread.
        assertEquals(Map.of("oaid", "hw-oaid"), offMain(() -> call("getOAID", params(), null)));
        limited[0] = true;
        // When tracking is limited, the result holds "limited" in place of the id.
        assertEquals(Map.of("limited", true), offMain(() -> call("getOAID", params(), null)));
        // Counting unbound connections before the failed bind shows that the failed attempt still
        // unbinds exactly one connection.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        shadowOf(app).declareActionUnbindable("com.uodis.opendevice.OPENIDS_SERVICE");
        assertTrue(((Map<String, Object>) call("getOAID", params(), null)).get("error").toString().contains("bind service failed"));
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
