/*
 * Calls callMain on each vendor's ReflectCaller with onNotificationClicked. It checks that each
 * answers true and reports code 0, the method name and a bundle carrying the vendor back to the
 * shared core.
 */
package com.tencent.timpush;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Map;

public class CallMainTest extends PushTestBase {
    @Test
    public void everyVendorReachesTheCoreEntry() throws Exception {
        String[] callers = {"honor.TIMPushHonor", "huawei.TIMPushHuaWei", "meizu.TIMPushMeiZu", "oppo.TIMPushOPPO",
                "vivo.TIMPushVIVO", "xiaomi.TIMPushXiaoMi"};
        for (int i = 0; i < callers.length; i++) {
            Object answer = Class.forName("com.tencent.timpush." + callers[i] + "ReflectCaller")
                    .getMethod("callMain", String.class, Map.class, Object.class)
                    .invoke(null, "onNotificationClicked", Map.of("vendor", callers[i]), core);
            assertEquals(Boolean.TRUE, answer);
            // Index i lines up because each callMain adds exactly one result to core.results, in
            // order.
            assertEquals(0, core.code(i));
            assertEquals("onNotificationClicked", core.msg(i));
            assertEquals(callers[i], ((android.os.Bundle) core.results.get(i)[2]).getString("vendor"));
        }
    }
}
