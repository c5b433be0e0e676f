package com.fennotix.shutup

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.fennotix.shutup.service.MyAccessibilityService
import com.fennotix.shutup.service.NotificationService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: App get() = RuntimeEnvironment.getApplication() as App

/** Installs an app with a launcher activity, as the system's package manager would list it. */
fun install(packageName: String, label: String, system: Boolean = false, enabled: Boolean = true) {
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            this.enabled = enabled
        }
    })
    val launcher = ComponentName(packageName, "$packageName.Main")
    packageManager.addActivityIfNotPresent(launcher)
    packageManager.addIntentFilterForActivity(launcher,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

fun grantAccessibility() = Settings.Secure.putString(app.contentResolver,
    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ComponentName(app, MyAccessibilityService::class.java).flattenToString())

fun grantNotificationAccess() = Settings.Secure.putString(app.contentResolver,
    "enabled_notification_listeners", ComponentName(app, NotificationService::class.java).flattenToString())

/** Grants what the main screen asks for: the accessibility service, notification access, phone state. */
fun grantMainPermissions() {
    grantAccessibility()
    grantNotificationAccess()
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
}

/** Sets the usage-access app-op; a device starts with MODE_DEFAULT. */
fun setUsageAccess(mode: Int) {
    val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
}

/** Runs the main looper until condition holds, for work that a screen does on its own threads. */
fun <T : Any> await(condition: () -> T?): T {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in time")
}
