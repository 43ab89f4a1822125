// Stand-in for Meizu's push SDK (served here by no usable build): the brand check reads Build.BRAND.
package com.meizu.cloud.pushsdk.util;

import android.content.Context;

import standin.Device;

public final class MzSystemUtils {
    private MzSystemUtils() {
    }

    public static boolean isBrandMeizu(Context context) {
        return Device.brand("meizu");
    }
}
