/*
 * Reports whether the OpenID service can be resolved and fetches an OAID from it. isOAIDSupported
 * only resolves the explicit service intent. getOAID hashes the app's first signing certificate
 * and binds to the same intent through TIMPushOPPOServiceBinder, waiting up to three seconds. It
 * then asks IOpenID.getSerID for the ID, passing the package name and that hash. The returned map
 * holds either "oaid" or "error", not both.
 */
package com.tencent.timpush.oppo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import com.heytap.openid.IOpenID;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

final class TIMPushOPPOOAIDProvider {
    public static final String TAG = "TIMPushOPPOOAIDProvider";
    public static final String OPEN_ID_PACKAGE = "com.heytap.openid";
    public static final String OPEN_ID_SERVICE_CLASS = "com.heytap.openid.IdentifyService";
    public static final String ACTION_OPEN_ID_SERVICE = "action.com.heytap.openid.OPEN_ID_SERVICE";

    public TIMPushOPPOOAIDProvider() {
    }

    public boolean isOAIDSupported(Context ctx) {
        if (ctx == null) {
            return false;
        }
        // Any Throwable while resolving is logged at debug level and read as unsupported.
        try {
            PackageManager pm = ctx.getPackageManager();
            ResolveInfo resolveInfo = pm.resolveService(buildServiceIntent(), 0);
            return resolveInfo != null && resolveInfo.serviceInfo != null;
        } catch (Throwable t) {
            TIMPushLog.debug(TAG, "oppo openid service not available: " + t.getClass().getSimpleName());
            return false;
        }
    }

    public Map<String, Object> getOAID(Context ctx) {
        Map<String, Object> result = new HashMap<>();
        if (ctx == null) {
            result.put("error", "context is null");
            return result;
        }

        try {
            final String pkgName = ctx.getPackageName();
            final String pkgSign = getAppSignature(ctx);
            // bindAndCall blocks for up to 3000 ms waiting for the connection, so getOAID has to
            // run off the main thread.
            String oaid = TIMPushOPPOServiceBinder.bindAndCall(ctx, buildServiceIntent(), 3000L,
                    iBinder -> {
                        IOpenID idService = IOpenID.Stub.asInterface(iBinder);
                        // asInterface returns null for a null binder; throwing here turns that
                        // case into an "error" entry.
                        if (idService == null) {
                            throw new Exception("IOpenID asInterface null");
                        }
                        return idService.getSerID(pkgName, pkgSign, "OUID");
                    }
            );
            // A null or empty ID counts as failure, so callers never see an empty "oaid" value.
            if (TextUtils.isEmpty(oaid)) {
                throw new Exception("oppo getSerID returned empty; verify package name, signing certificate and OpenID availability");
            }
            result.put("oaid", oaid);
        } catch (Throwable t) {
            TIMPushLog.error(TAG, "get OAID failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            result.put("error", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return result;
    }

    public final Intent buildServiceIntent() {
        Intent intent = new Intent(ACTION_OPEN_ID_SERVICE);
        intent.setComponent(new ComponentName(OPEN_ID_PACKAGE, OPEN_ID_SERVICE_CLASS));
        return intent;
    }

    /**
     * Returns the lowercase hex SHA-1 of the first signer certificate: 40 characters for the
     * 20-byte digest. API 28 and later read signingInfo, and older releases read the signatures
     * field. Having no signer throws.
     */
    public final String getAppSignature(Context ctx) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo packageInfo = pm.getPackageInfo(
                    ctx.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES
            );
            signatures = packageInfo.signingInfo == null
                    ? null
                    : packageInfo.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo packageInfo = pm.getPackageInfo(
                    ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES
            );
            signatures = packageInfo.signatures;
        }

        if (signatures == null || signatures.length == 0) {
            throw new Exception("app signature is empty");
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
        byte[] digest = messageDigest.digest(signatures[0].toByteArray());
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking keeps bytes positive: byte -1 becomes 255 and gives "ff" instead of
            // "ffffffff". Byte 0x0A gives "a", which the next check pads to "0a", so every byte
            // takes two characters.
            String value = Integer.toHexString(b & 0xff);
            if (value.length() == 1) {
                hex.append('0');
            }
            hex.append(value);
        }
        return hex.toString();
    }
}
