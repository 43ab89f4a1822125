/*
 * Gives Dart three channel calls: hand an APK file to the system package installer, ask whether
 * this app may install packages, and open the settings screen that grants that right. Attaching to
 * the engine stores the application context and registers the handler, while the activity
 * callbacks keep an optional activity that launches prefer over the application context. Each
 * handled call replies once, with success or an error coded ARG, CONTEXT, FILE, INSTALL, CHECK or
 * SETTINGS.
 */
package com.example.apk_installer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class ApkInstallerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Created in onAttachedToEngine, so onDetachedFromEngine only works after an attach.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null before attach and after detach; every handler checks it first and replies with a
     * CONTEXT error when it is missing.
     */
    private var applicationContext: Context? = null
    /**
     * Null while no activity is attached, for example during a configuration change; launches then
     * fall back to the application context.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "apk_installer")
        channel.setMethodCallHandler(this)
    }

    /**
     * Unregistering the handler stops further Dart calls from reaching this instance once the
     * engine is gone.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        applicationContext = null
        activity = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Any method name not listed gets notImplemented, which Dart sees as a missing plugin method.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "installApk" -> installApk(call, result)
            "canRequestPackageInstalls" -> canRequestPackageInstalls(result)
            "openUnknownSourcesSettings" -> openUnknownSourcesSettings(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Needs a non-empty "filePath" that names an existing file; a null or empty value is rejected
     * with ARG before any file access.
     */
    private fun installApk(call: MethodCall, result: MethodChannel.Result) {
        val filePath = call.argument<String>("filePath")
        if (filePath.isNullOrEmpty()) {
            result.error("ARG", "filePath is empty", null)
            return
        }
        val context = applicationContext ?: run {
            result.error("CONTEXT", "Application context unavailable", null)
            return
        }

        try {
            val file = File(filePath)
            if (!file.exists()) {
                result.error("FILE", "APK not found: $filePath", null)
                return
            }

            // For package com.example.app this yields
            // "com.example.app.apk_installer.fileprovider". A provider with this authority must be
            // declared, or getUriForFile throws and the catch turns it into an INSTALL error.
            val authority = context.packageName + ".apk_installer.fileprovider"
            // The installer receives a content URI rather than a raw file path, so it can read the
            // file only through the grant below.
            val uri = FileProvider.getUriForFile(context, authority, file)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // If launched from application context, FLAG_ACTIVITY_NEW_TASK is required.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // The new-task flag set above makes the launch valid from either the activity or the
            // application context.
            val starter = activity ?: context
            starter.startActivity(intent)
            // Success only means the installer was launched, not that the install finished.
            result.success(null)
        } catch (e: Exception) {
            result.error("INSTALL", e.message, null)
        }
    }

    /**
     * On API 26 and later the package manager decides; older versions always report true.
     */
    private fun canRequestPackageInstalls(result: MethodChannel.Result) {
        val context = applicationContext ?: run {
            result.error("CONTEXT", "Application context unavailable", null)
            return
        }
        try {
            val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.packageManager.canRequestPackageInstalls()
            } else {
                true
            }
            result.success(allowed)
        } catch (e: Exception) {
            result.error("CHECK", e.message, null)
        }
    }

    /**
     * On API 26 and later this opens the per-app unknown-sources screen for this package, using a
     * "package:<name>" URI; older versions open the general security settings.
     */
    private fun openUnknownSourcesSettings(result: MethodChannel.Result) {
        val context = applicationContext ?: run {
            result.error("CONTEXT", "Application context unavailable", null)
            return
        }
        try {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } else {
                Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            val starter = activity ?: context
            starter.startActivity(intent)
            result.success(null)
        } catch (e: Exception) {
            result.error("SETTINGS", e.message, null)
        }
    }
}
