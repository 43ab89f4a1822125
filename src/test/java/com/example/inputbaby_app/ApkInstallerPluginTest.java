/*
 * Runs the apk_installer channel on a live activity through DartSide and checks the intents the
 * shadow activity records. An install must point at a file in the app's cache, shared as a content
 * URI. Empty or missing paths are refused without starting anything. The permission query and the
 * settings shortcut follow the package manager and the app's own package.
 */
package com.example.inputbaby_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {
    private MainActivity activity;
    private BinaryMessenger messenger;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private DartSide.Reply call(String method, Object args) {
        return DartSide.call(messenger, "apk_installer", method, args);
    }

    @Test
    public void installApkStartsTheInstallerWithAContentUri() throws Exception {
        // Three bytes are enough, since only the intent is checked, not the package contents.
        File apk = new File(activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        DartSide.Reply reply = call("installApk", Map.of("filePath", apk.getPath()));
        assertTrue(reply.done());
        assertNull(reply.code);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The cache segment maps the cache directory under the provider authority, so update.apk
        // appears as cache/update.apk.
        assertEquals("content://com.velberix.inputbaby_app.apk_installer.fileprovider/cache/update.apk",
                started.getData().toString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // Masking with both flags lets other flags be set while still requiring the read grant and
        // the new task.
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, started.getFlags() & flags);

        // A file from the JVM temp directory lies outside the app's cache directory, and its
        // install is refused with INSTALL.
        File outside = File.createTempFile("outside", ".apk");
        outside.deleteOnExit();
        assertEquals("INSTALL", call("installApk", Map.of("filePath", outside.getPath())).code);
    }

    @Test
    public void installApkRefusesAnEmptyOrMissingPath() {
        // An empty path gives ARG and a path with no file gives FILE; neither leaves a started
        // activity.
        assertEquals("ARG", call("installApk", Map.of("filePath", "")).code);
        assertEquals("FILE", call("installApk", Map.of("filePath", "/no/such.apk")).code);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void canRequestPackageInstallsAsksThePackageManager() {
        // The reply follows the shadow package manager's flag, checked both ways so a fixed answer
        // fails.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, call("canRequestPackageInstalls", null).value);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("canRequestPackageInstalls", null).value);
    }

    @Test
    public void openUnknownSourcesSettingsOpensThisAppsPage() {
        assertTrue(call("openUnknownSourcesSettings", null).done());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        // The data URI carries the application id, which differs from this class's Java package.
        assertEquals("package:com.velberix.inputbaby_app", started.getDataString());
    }
}
