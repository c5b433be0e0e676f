/*
 * Groups the checks and requests for the five grants the app depends on: its accessibility
 * service, notification listener access, phone state, drawing over other apps and usage stats.
 * Each check reads the live system state, so it can be called again when the user comes back from
 * a settings screen. Each request only opens the relevant settings screen or the runtime dialog
 * and reports nothing back. The phone-state answer arrives later in the activity's
 * onRequestPermissionsResult under REQUEST_PHONE_PERMISSION.
 */
package com.fennotix.shutup

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.fennotix.shutup.service.MyAccessibilityService

/**
 * Checks and asks for what the app needs; each request opens the system screen for it, or asks
 * for the runtime permission with REQUEST_PHONE_PERMISSION.
 */
class PermissionHandler(private val activity: Activity) {
    companion object {
        /**
         * The activity compares the request code in onRequestPermissionsResult against this value.
         */
        const val REQUEST_PHONE_PERMISSION = 4122
    }

    /**
     * Reads the colon-separated list of enabled services and compares each entry as a
     * ComponentName rather than as text, so the short ".Class" form also matches. A null setting
     * means no services are enabled.
     */
    fun checkAccessibilityPermission(): Boolean {
        val service = ComponentName(activity, MyAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(
            activity.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // An empty setting splits to one empty entry that does not parse, so the result is false.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
    }

    /**
     * Passes when any listener of this package is enabled; it does not check which listener class
     * that is.
     */
    fun checkNotificationAccessPermission() =
        NotificationManagerCompat.getEnabledListenerPackages(activity).contains(activity.packageName)

    fun checkPhonePermission() =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Below API 23 the overlay grant comes with installation, so the check passes without asking.
     */
    fun checkOverlayPermission() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)

    /**
     * checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED passes, so
     * MODE_DEFAULT, the state a device starts in, counts as not granted.
     */
    fun checkUsageAccessPermission(): Boolean {
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            activity.packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    fun requestAccessibilityPermission() =
        activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

    fun requestNotificationAccessPermission() =
        activity.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))

    /**
     * Returns at once; the user's answer comes back asynchronously to the activity.
     */
    fun requestPhonePermission() = ActivityCompat.requestPermissions(
        activity,
        arrayOf(Manifest.permission.READ_PHONE_STATE),
        REQUEST_PHONE_PERMISSION
    )

    /**
     * The package: URI opens this app's own overlay page rather than the list of all apps.
     */
    fun requestOverlayPermission() = activity.startActivity(
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
    )

    fun requestUsageAccessPermission() =
        activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
}
