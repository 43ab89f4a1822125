/*
 * Stands in for the push core in Robolectric tests. It offers a callback recorder, parameter maps
 * that carry the application context, control of main-looper time, switches for network and
 * airplane mode, fake packages, content providers and the Android id. Subclasses reset their
 * manager, call its reflective entry with params(), then read core's results by index. Callbacks
 * may come from other threads, so results go into a synchronized list and are waited on through
 * DartSide.await.
 */
package com.tencent.timpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.example.inputbaby_app.DartSide;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** The test plays the push core: a callback object, the device's state and the managers' reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
    /**
     * A token is exactly 64 lowercase hex digits; tests match callback messages against this
     * pattern.
     */
    protected static final String TOKEN = "[0-9a-f]{64}";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final Core core = new Core();
    /**
     * Holds the original active network so online(true) can restore it after online(false).
     */
    private NetworkInfo network;

    /** The core's callback object: any object with a public onServiceCallback(int, String, Bundle). */
    public static class Core {
        /**
         * Each entry is {code, msg, bundle}. The list is synchronized because callbacks may arrive
         * on other threads.
         */
        public final List<Object[]> results = Collections.synchronizedList(new ArrayList<>());
        /**
         * Stays true only while every callback so far ran on the main looper; a single off-main
         * callback makes it false for good.
         */
        public volatile boolean onMainThread = true;

        public void onServiceCallback(int code, String msg, Bundle bundle) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            results.add(new Object[]{code, msg, bundle});
        }

        public int code(int i) {
            // Unboxes the code of the i-th result in arrival order; an index past the end throws.
            return (Integer) results.get(i)[0];
        }

        public String msg(int i) {
            return (String) results.get(i)[1];
        }

        /**
         * Waits until at least count results have arrived in total and returns this for chaining,
         * as in await(2).msg(1).
         */
        public Core await(int count) {
            DartSide.await(() -> results.size() >= count);
            return this;
        }
    }

    /** The managers are process-wide singletons: forget the previous test's context and results. */
    protected static void reset(Object manager) throws Exception {
        // Only the four named fields are changed; any other field keeps its value.
        for (Field field : manager.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            switch (field.getName()) {
                case "mContext":
                case "mResultForLastRequest":
                case "mCallback":
                    field.set(manager, null);
                    break;
                case "mCallbackTimeForLastRequest":
                    // The stored time is a primitive long, so it is zeroed rather than nulled.
                    field.setLong(manager, 0L);
                    break;
                default:
            }
        }
    }

    /**
     * Always maps "context" to the application. The remaining arguments are key/value pairs, so
     * params("a", 1) adds a→1. Later pairs overwrite earlier ones, including "context". An odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    protected Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        params.put("context", app);
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    protected static void idle(int seconds) {
        // Advances the paused main looper's clock, running the tasks posted with delays up to that
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured only once, so repeated online(false) calls never lose the original network.
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    protected void airplaneMode() {
        // Sets the global airplane-mode flag; nothing in this class turns it off again.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    }

    /**
     * Registers a bare package that has only a name, which is enough for lookups by package name.
     */
    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs a blocking call off the main thread while the main looper delivers binder connections. */
    protected static <T> T offMain(Supplier<T> call) {
        // The wait ends only on a non-null result. A supplier that returns null or throws never
        // satisfies the condition.
        AtomicReference<T> result = new AtomicReference<>();
        new Thread(() -> result.set(call.get())).start();
        DartSide.await(() -> result.get() != null);
        return result.get();
    }

    /** A device content provider answering one row with a value column, or no row for null. */
    public static class ValueProvider extends ContentProvider {
        /**
         * Static so the instance that Robolectric creates sees the value set by provide(). Every
         * registered ValueProvider shares it.
         */
        static String value;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One column named "value". A null value gives an empty cursor, while "" gives one row
            // holding an empty string.
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            if (value != null) {
                cursor.addRow(new Object[]{value});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Sets the answer, then registers the provider with the content resolver and with the package
     * manager. The authority doubles as the package name. Because the value is static, calling
     * again changes the answer of providers already set up.
     */
    protected void provide(String authority, String value) {
        ValueProvider.value = value;
        Robolectric.setupContentProvider(ValueProvider.class, authority);
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = authority;
        info.name = ValueProvider.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
    }

    /**
     * Writes the secure Android id setting for the current test's content resolver.
     */
    protected void androidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }
}
