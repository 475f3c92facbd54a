/*
 * The five device checks that SetupActivity shows, the runtime permission request, and the system
 * settings screens its cards open. Every check reads the device's current state; nothing is cached.
 */
package com.minenex.swaves

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Holds no state, so its methods can be called in any order and every call reads the system
 * afresh. The open methods only show a screen; the caller learns what the user chose by calling
 * evaluate again.
 */
object DeviceSetupHelper {

    /** One snapshot of the five checks, in the order of the setup cards. */
    data class Status(
        val microphoneGranted: Boolean,
        val notificationsGranted: Boolean,
        val overlayGranted: Boolean,
        val fullScreenGranted: Boolean,
        val batteryUnrestricted: Boolean
    ) {
        /**
         * Counts the true flags among the five, so the value runs from 0 to 5. With only the
         * microphone and the overlay granted it is 2.
         */
        val readyCount: Int
            get() = listOf(microphoneGranted, notificationsGranted, overlayGranted, fullScreenGranted, batteryUnrestricted)
                .count { it }
        /**
         * True only when all five flags are true, since readyCount can reach 5 no other way.
         */
        val allReady: Boolean get() = readyCount == 5
    }

    fun evaluate(context: Context): Status {
        // From API 33, notifications need both the runtime permission and the app's notifications
        // switched on; below that level only the switch counts. On API 33, with the permission
        // granted but notifications turned off in settings, the result is false.
        val notificationsGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            isGranted(context, Manifest.permission.POST_NOTIFICATIONS)) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Below API 34 the manifest's USE_FULL_SCREEN_INTENT is granted at install.
        val fullScreenGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()
        // Battery counts as unrestricted when this package is on the system's battery-optimization
        // exemption list.
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return Status(
            microphoneGranted = isGranted(context, Manifest.permission.RECORD_AUDIO),
            notificationsGranted = notificationsGranted,
            overlayGranted = Settings.canDrawOverlays(context),
            fullScreenGranted = fullScreenGranted,
            batteryUnrestricted = power.isIgnoringBatteryOptimizations(context.packageName)
        )
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult with the same requestCode.
     * The caller has to call evaluate again there to see the new state.
     */
    fun requestRuntimePermissions(activity: Activity, requestCode: Int) {
        val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that level only
        // the microphone is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), requestCode)
    }

    /**
     * Opens the app's system info page, where its permissions can be changed by hand.
     */
    fun openAppDetailsSettings(activity: Activity) =
        openForPackage(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

    /**
     * This screen takes the package as the EXTRA_APP_PACKAGE extra, not as a package: URI like the
     * screens opened through openForPackage.
     */
    fun openNotificationSettings(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        )
    }

    fun openOverlaySettings(activity: Activity) =
        openForPackage(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

    /**
     * Below API 34 there is no per-app full-screen-intent screen, so the notification settings are
     * shown instead.
     */
    fun openFullScreenIntentSettings(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            openForPackage(activity, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
        } else {
            openNotificationSettings(activity)
        }
    }

    /**
     * With this action and the package URI, the system shows a dialog asking to exempt this one
     * app, rather than a list of apps.
     */
    fun openBatteryOptimizationSettings(activity: Activity) =
        openForPackage(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)

    /**
     * Compares the permission state for this app with PERMISSION_GRANTED, so any other result
     * counts as not granted.
     */
    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Builds the package: URI that the per-app settings actions need to open on this app, for
     * example package:com.minenex.swaves.
     */
    private fun openForPackage(activity: Activity, action: String) {
        activity.startActivity(Intent(action, Uri.parse("package:${activity.packageName}")))
    }
}
