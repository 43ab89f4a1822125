// Stand-in for Huawei's HMS push SDK (served by no reachable registry; it reaches Huawei's push
// server). The token is a digest of the package, app id and scope. An app id that is not a number
// is refused with ERROR_INVALID_APP_ID; offline the token is empty, as when the server delivers it
// later.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

import standin.Device;

public class HmsInstanceId {
    public static final int ERROR_INVALID_APP_ID = 907135002;
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (appId == null || !appId.matches("\\d+")) {
            throw new ApiException(ERROR_INVALID_APP_ID, "invalid app id");
        }
        if (!Device.online(context)) {
            return "";
        }
        return Device.token("huawei", context.getPackageName(), appId, scope);
    }
}
