// Stand-in for Huawei's AppGallery Connect config SDK (served by no reachable registry). One
// config per application: read from the app's agconnect-services.json asset, overlaid by what a
// LazyInputStream yields, and read by slash-separated paths ("client/app_id").
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class AGConnectServicesConfig {
    private static AGConnectServicesConfig instance;
    private final Context appContext;
    private final JSONObject values;

    private AGConnectServicesConfig(Context appContext) {
        this.appContext = appContext;
        JSONObject read;
        try {
            read = parse(appContext.getAssets().open("agconnect-services.json"));
        } catch (Exception e) {
            read = new JSONObject();
        }
        values = read;
    }

    public static synchronized AGConnectServicesConfig fromContext(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AGConnectServicesConfig(appContext);
        }
        return instance;
    }

    public synchronized void overlayWith(LazyInputStream stream) {
        try {
            InputStream in = stream.get(stream.context);
            if (in != null) {
                merge(values, parse(in));
            }
        } catch (Exception ignored) {
            // An unreadable overlay leaves the config as it was.
        }
    }

    public synchronized String getString(String path) {
        Object node = values;
        for (String key : path.split("/")) {
            if (!(node instanceof JSONObject)) {
                return "";
            }
            node = ((JSONObject) node).opt(key);
        }
        return node == null || node instanceof JSONObject ? "" : node.toString();
    }

    private static JSONObject parse(InputStream in) throws Exception {
        try (InputStream input = in) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void merge(JSONObject target, JSONObject overlay) throws Exception {
        for (Iterator<String> keys = overlay.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = overlay.get(key);
            Object existing = target.opt(key);
            if (value instanceof JSONObject && existing instanceof JSONObject) {
                merge((JSONObject) existing, (JSONObject) value);
            } else {
                target.put(key, value);
            }
        }
    }
}
