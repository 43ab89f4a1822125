/*
 * Drives each vendor push plug-in through its reflection entry points on a simulated device of
 * that brand, printing every answer and callback. For each vendor row it sets the brand and builds
 * the parameter map. It then asks for OAID support and the OAID, registers with a Callback, and
 * lets the main looper run so queued callbacks fire. Last it calls the caller class's callMain.
 * The Android ID and installed packages set first are shared by all rows.
 */
package com.tencent.timpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the push core that loads the vendor plug-ins: each vendor's entry is called by reflection
 * on a device of that vendor, and what comes back is printed.
 * Run: mvn -B -q test -Dtest=PushExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    /** The core's callback object. */
    public static class Callback {
        private final String vendor;

        Callback(String vendor) {
            this.vendor = vendor;
        }

        /**
         * Prints each result reported for this vendor; a null bundle adds nothing after the
         * message.
         */
        public void onServiceCallback(int code, String msg, Bundle bundle) {
            System.out.println(vendor + " callback -> code=" + code + " msg=" + msg + (bundle == null ? "" : " " + bundle));
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed Android ID, so lookups that read it find a value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
        // Registers these package names with the shadow package manager; HonorPushTest shows OAID
        // support switching on once the first of them is installed.
        for (String pkg : new String[]{"com.hihonor.id", "com.huawei.hwid", "com.heytap.mcs", "com.vivo.pushservice"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Each row holds a package segment, a class-name prefix and a Build brand, then key/value
        // pairs for params. A row must have odd length, because the pair loop reads vendor[i + 1].
        // The meizu row gives params {context, meiZuAppId=118000, meiZuAppKey=mz-key}.
        String[][] vendors = {
                {"honor", "TIMPushHonor", "HONOR"}, {"huawei", "TIMPushHuaWei", "HUAWEI"},
                {"meizu", "TIMPushMeiZu", "Meizu", "meiZuAppId", "118000", "meiZuAppKey", "mz-key"},
                {"oppo", "TIMPushOPPO", "OPPO", "OPPOAppKey", "op-key", "OPPOAppSecret", "op-secret"},
                {"vivo", "TIMPushVIVO", "vivo"},
                {"xiaomi", "TIMPushXiaoMi", "Xiaomi", "xiaoMiAppId", "2882303761", "xiaomiAppKey", "mi-key"}};
        for (String[] vendor : vendors) {
            ShadowBuild.setBrand(vendor[2]);
            // For the meizu row this is com.tencent.timpush.meizu.TIMPushMeiZu, so the entry class
            // is com.tencent.timpush.meizu.TIMPushMeiZuReflectEntry.
            String prefix = "com.tencent.timpush." + vendor[0] + "." + vendor[1];
            // call is looked up as a static method, so invoke below passes null as the target.
            Method entry = Class.forName(prefix + "ReflectEntry").getMethod("call", String.class, Map.class, Object.class);
            Map<String, Object> params = new HashMap<>();
            params.put("context", app);
            for (int i = 3; i < vendor.length; i += 2) {
                params.put(vendor[i], vendor[i + 1]);
            }
            Callback callback = new Callback(vendor[0]);
            System.out.println(vendor[0] + " isOAIDSupported -> " + entry.invoke(null, "isOAIDSupported", params, null));
            // For huawei and oppo getOAID is not called and the fixed text is printed instead.
            Object oaid = vendor[0].equals("huawei") || vendor[0].equals("oppo")
                    ? "(needs the device's bound ID service)" : entry.invoke(null, "getOAID", params, null);
            System.out.println(vendor[0] + " getOAID -> " + oaid);
            // register gets the Callback, so its results may come later through onServiceCallback
            // rather than in the return value.
            System.out.println(vendor[0] + " register -> " + entry.invoke(null, "register", params, callback));
            // Twenty rounds of 10 ms real sleep plus 10 ms of main-looper time, about 200 ms of
            // each, let background work finish and posted callbacks print before callMain.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            // CallMainTest shows that callMain with onNotificationClicked answers true and reports
            // code 0, the method name and a bundle holding vendor.
            System.out.println(vendor[0] + " callMain -> " + Class.forName(prefix + "ReflectCaller")
                    .getMethod("callMain", String.class, Map.class, Object.class)
                    .invoke(null, "onNotificationClicked", Map.of("vendor", vendor[0]), callback));
        }
    }
}
