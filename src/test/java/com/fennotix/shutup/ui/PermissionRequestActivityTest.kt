/*
 * Runs PermissionRequestActivity under Robolectric through its full first-run flow and through the
 * single overlay and usage-access requests. Each test checks which ViewFlipper page is shown,
 * which system intent each button starts, and that the screen finishes into MainActivity once
 * nothing is missing. The steps follow a fixed order: grant the permission, replay the return from
 * the settings screen with comeBack, then read the page again, because the page only advances
 * after the lifecycle runs.
 */
package com.fennotix.shutup.ui

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.ViewFlipper
import com.fennotix.shutup.PrefsManager
import com.fennotix.shutup.R
import com.fennotix.shutup.app
import com.fennotix.shutup.grantAccessibility
import com.fennotix.shutup.grantNotificationAccess
import com.fennotix.shutup.setUsageAccess
import com.fennotix.shutup.ui.main.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PermissionRequestActivityTest {
    /**
     * With a null type no extra is added, which gives the full welcome flow. setup() runs create,
     * start and resume before the test reads any page.
     */
    private fun launch(type: String? = null) = Robolectric.buildActivity(PermissionRequestActivity::class.java,
        Intent(app, PermissionRequestActivity::class.java).apply {
            if (type != null) putExtra(PermissionRequestActivity.PERMISSION_REQUEST_TYPE, type)
        }).setup()

    /**
     * Reads the ViewFlipper's child index. These tests expect 5 for welcome, 0 accessibility, 1
     * notification listener, 2 phone, 3 overlay and 4 usage access.
     */
    private val ActivityController<PermissionRequestActivity>.page
        get() = get().findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild

    /**
     * Returns the next queued started intent, or null if the click started nothing, so callers
     * that use !! expect a screen to open.
     */
    private fun ActivityController<PermissionRequestActivity>.click(id: Int): Intent? {
        get().findViewById<View>(id).performClick()
        return shadowOf(get()).nextStartedActivity
    }

    /** The user comes back from a system screen. */
    private fun ActivityController<PermissionRequestActivity>.comeBack() = pause().stop().restart().start().resume()

    /**
     * Both checks are needed: finishing alone does not show where the screen goes. Reading
     * nextStartedActivity also removes that intent from the queue.
     */
    private fun assertOpensMain(screen: PermissionRequestActivity) {
        assertTrue(screen.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun welcomeThenEachMissingPermissionInOrderThenMain() {
        // NotificationManagerCompat keeps the last list it read while the setting is unset.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        val screen = launch()
        assertEquals(5, screen.page)
        screen.click(R.id.welcomeOK)
        assertEquals(0, screen.page)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, screen.click(R.id.accessibilityEnable)!!.action)

        grantAccessibility()
        screen.comeBack()
        assertEquals(1, screen.page)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            screen.click(R.id.notificationEnable)!!.action)

        grantNotificationAccess()
        screen.comeBack()
        assertEquals(2, screen.page)
        screen.click(R.id.phoneEnable)
        // The phone permission goes through a runtime request rather than a settings screen, so
        // the shadow's last request is checked, including code 4122.
        val request = shadowOf(screen.get()).lastRequestedPermission
        assertEquals(4122, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE), request.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The test grants the permission to the shadow app and then calls the callback itself with
        // the same request code and permissions.
        screen.get().onRequestPermissionsResult(4122, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertOpensMain(screen.get())
    }

    @Test
    fun overlayAndUsageAccessRequestsShowTheirPageUntilGranted() {
        // first_tutorial is set true before launching, and with a request type the screen is
        // expected to open straight on the requested page.
        PrefsManager(app).put("first_tutorial", true)
        val overlay = launch(PermissionRequestActivity.REQUEST_OVERLAY)
        assertEquals(3, overlay.page)
        val settings = overlay.click(R.id.overlayEnable)!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        // The overlay screen targets this package through a package: data URI.
        assertEquals("package:com.fennotix.shutup", settings.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        overlay.comeBack()
        assertOpensMain(overlay.get())

        // MODE_DEFAULT leaves usage access ungranted, so the usage page is shown.
        setUsageAccess(AppOpsManager.MODE_DEFAULT)
        val usage = launch(PermissionRequestActivity.REQUEST_USAGE_ACCESS)
        assertEquals(4, usage.page)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.click(R.id.usageAccessEnable)!!.action)
        setUsageAccess(AppOpsManager.MODE_ALLOWED)
        usage.comeBack()
        assertOpensMain(usage.get())
    }
}
