/*
 * Tests the OPPO manager: registration, a timed retry while offline, failures, and OAID lookup
 * through a bound identifier service. Setup installs the push service package, so registration
 * counts as supported until a test removes it. The identifier service is found by intent action
 * and has to be called off the main thread. It receives the caller's package name and a signature
 * string.
 */
package com.tencent.timpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.heytap.openid.IOpenID;
import com.tencent.timpush.oppo.TIMPushOPPOManager;
import com.tencent.timpush.oppo.TIMPushOPPOReflectEntry;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OppoPushTest extends PushTestBase {
    @Before
    public void setUp() throws Exception {
        reset(TIMPushOPPOManager.getInstance());
        // Without this package, register answers "OPPO push not supported".
        install("com.heytap.mcs");
    }

    private static Object call(String method, Map<String, Object> params, Object callback) {
        return TIMPushOPPOReflectEntry.call(method, params, callback);
    }

    /**
     * Adds the key and secret unless the caller already set them, so a test can override one. For
     * example, register("OPPOAppSecret", "") keeps the empty secret.
     */
    private Map<String, Object> register(Object... extra) {
        Map<String, Object> params = params(extra);
        params.putIfAbsent("OPPOAppKey", "key");
        params.putIfAbsent("OPPOAppSecret", "secret");
        return params;
    }

    @Test
    public void registerDeliversTheRegisterIdAndCancelsTheRetry() {
        // A separate Core, so only this registration's callbacks are counted.
        Core direct = new Core();
        assertEquals(true, call("register", register("enableTokenRequestTimeout", false), direct));
        assertEquals(0, direct.await(1).code(0));
        assertTrue(direct.msg(0).matches(TOKEN));
        // Idling six seconds, past the five-second retry, still leaves a single result, so the
        // delivered id left no retry to report again.
        idle(6);
        assertEquals(1, direct.results.size());
    }

    @Test
    public void retryAfterFiveSecondsReachesTheCaller() {
        // While offline, nothing arrives in the first four seconds. Going back online before the
        // fifth second lets the retry deliver exactly one successful result.
        online(false);
        call("register", register(), core);
        idle(4);
        assertEquals(0, core.results.size());
        online(true);
        idle(1);
        assertEquals(1, core.results.size());
        assertEquals(0, core.code(0));
    }

    @Test
    public void failuresReachTheCaller() {
        assertEquals(false, call("register", Map.of(), core));
        assertEquals("Context is null", core.msg(0));
        // An empty secret fails with code 14, which is embedded in the message.
        call("register", register("OPPOAppSecret", ""), core);
        assertEquals("OPPO register failed code=14", core.await(2).msg(1));
        // Removing the push package makes the next register report that push is unsupported.
        shadowOf(app.getPackageManager()).removePackage("com.heytap.mcs");
        call("register", register(), core);
        assertEquals("OPPO push not supported", core.await(3).msg(2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oaidComesFromTheOpenIdServiceWithThePackageAndSignature() {
        ComponentName service = new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService");
        assertEquals(false, call("isOAIDSupported", params(), null));
        // Support appears only once a service with an intent filter for the open-id action is
        // registered with the package manager.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("action.com.heytap.openid.OPEN_ID_SERVICE"));
        assertEquals(true, call("isOAIDSupported", params(), null));

        // Gives the app a signing certificate, so getOAID has a signature from which to build the
        // sign argument.
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signingInfo = new SigningInfo();
        shadowOf(own.signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        // seen records the package name and the sign passed to the service, in that order.
        List<String> seen = new ArrayList<>();
        // The one-element array lets the test change the stub's answer to empty later.
        String[] answer = {"oppo-oaid"};
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("action.com.heytap.openid.OPEN_ID_SERVICE").setComponent(service), service,
                new IOpenID.Stub() {
                    @Override
                    public String getSerID(String pkgName, String sign, String type) {
                        seen.add(pkgName);
                        seen.add(sign);
                        return answer[0];
                    }
                });
        assertEquals(Map.of("oaid", "oppo-oaid"), offMain(() -> call("getOAID", params(), null)));
        assertEquals(app.getPackageName(), seen.get(0));
        // The sign must be this exact string for the certificate bytes set above.
        assertEquals("7037807198c22a7d2b0807371d763779a84fdfcf", seen.get(1));
        // An empty answer from the service is reported as an error, not as an empty oaid.
        answer[0] = "";
        assertTrue(((Map<String, Object>) offMain(() -> call("getOAID", params(), null))).containsKey("error"));
        // As in the bind-failure case elsewhere, a failing bind must still unbind exactly one
        // connection.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        shadowOf(app).declareActionUnbindable("action.com.heytap.openid.OPEN_ID_SERVICE");
        // No connection is awaited when the bind fails, so this call runs directly on the test
        // thread.
        assertTrue(((Map<String, Object>) call("getOAID", params(), null)).get("error").toString().contains("bind service failed"));
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
