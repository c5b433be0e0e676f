/*
 * Runs MainActivity under Robolectric. The tests cover how it restores switches and app lists from
 * PrefsManager, how the title dialogs open, how apps are picked through AppsPickerActivity with
 * the result saved, and how two switches wait on their own permissions. Tests write preferences
 * before launch() so the activity reads them when it is created. names reads a list only after its
 * adapter is attached, and texts gathers the visible strings of a dialog. Picker results are
 * delivered by hand through the shadow, followed by idling the main looper, before the saved JSON
 * and lists are checked.
 */
package com.fennotix.shutup.ui.main

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.fennotix.shutup.PrefsManager
import com.fennotix.shutup.R
import com.fennotix.shutup.app
import com.fennotix.shutup.await
import com.fennotix.shutup.grantMainPermissions
import com.fennotix.shutup.install
import com.fennotix.shutup.setUsageAccess
import com.fennotix.shutup.ui.AppsPickerActivity
import com.fennotix.shutup.ui.PermissionRequestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = PrefsManager(app)

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.names(listId: Int): List<String> {
        // The cast is to a nullable AppAdapter, so an unset adapter yields null rather than
        // throwing while await keeps trying.
        val adapter = await { findViewById<RecyclerView>(listId).adapter as AppAdapter? }
        return adapter.appList.map { it.name }
    }

    /**
     * Walks the tree depth-first in child order and collects the text of every TextView, buttons
     * included; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun mainScreenShowsSavedStateAndAsksForMissingPermissions() {
        install("com.zed", "Zed")
        install("com.alpha", "Alpha")
        // com.off is installed but disabled, and com.gone below is never installed, so only Zed
        // and Alpha should survive in the protect list.
        install("com.off", "Off", enabled = false)
        prefs.put("force_stop", true)
        prefs.put("protect_app_json_array", """["com.zed","com.gone","com.off","com.alpha"]""")
        prefs.put("force_stop_app_json_array", """["com.alpha"]""")

        val main = launch()

        // force_stop=true checks this switch and shows its app container, while the unset
        // notification switch leaves its style container hidden.
        assertTrue(main.findViewById<SwitchCompat>(R.id.forceStopSwitch).isChecked)
        assertFalse(main.findViewById<SwitchCompat>(R.id.notificationSwitch).isChecked)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.forceStopAppsContainer).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.notificationStyleContainer).visibility)
        // Missing and disabled packages are dropped; the saved order stays.
        assertEquals(listOf("Zed", "Alpha"), main.names(R.id.protectAppList))
        assertEquals(listOf("Alpha"), main.names(R.id.forceStopAppList))
        // Each launch adds one: 1 after the first launch, 2 after the second.
        assertEquals(1, prefs.getInt("open_app_times", 0))
        // The permissions are missing on the first launch, so the permission screen opens; after
        // grantMainPermissions the second launch starts nothing.
        assertEquals(PermissionRequestActivity::class.java.name,
            shadowOf(main).nextStartedActivity.component!!.className)

        grantMainPermissions()
        val again = launch()
        assertEquals(null, shadowOf(again).nextStartedActivity)
        assertEquals(2, prefs.getInt("open_app_times", 0))
    }

    @Test
    fun eachTitleOpensItsExplanation() {
        val main = launch()
        mapOf(
            R.id.dndTitle to R.string.dnd_desc,
            R.id.notificationTitle to R.string.custom_notification_desc,
            R.id.forceStopAppsTitle to R.string.force_stop_apps_desc
        ).forEach { (title, message) ->
            main.findViewById<View>(title).performClick()
            // Each dialog is dismissed before the next click, so the latest dialog always belongs
            // to the current title.
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertTrue(texts(dialog.window!!.decorView).contains(main.getString(message)))
            dialog.dismiss()
        }
    }

    @Test
    fun protectedAppsArePickedAndSaved() {
        install("com.alpha", "Alpha")
        val main = launch()
        // Clears the permission screen started on launch, so the next read sees only what the
        // click started.
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<View>(R.id.manageProtectApps).performClick()
        // Without the three permissions the permission screen opens instead of the picker.
        assertEquals(PermissionRequestActivity::class.java.name,
            shadowOf(main).nextStartedActivity.component!!.className)
        // The queue is empty, so the click opened the permission screen and not the picker as
        // well.
        assertEquals(null, shadowOf(main).peekNextStartedActivity())

        grantMainPermissions()
        main.findViewById<View>(R.id.manageProtectApps).performClick()
        // With no protected apps saved, the picker is sent the empty JSON array.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals("[]", request.intent.getStringExtra(AppsPickerActivity.SELECTED_APP_JSON_ARRAY))

        val picker = Robolectric.buildActivity(AppsPickerActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.appList)
        // Selects the first row; saving then finishes the picker with its result code and intent
        // set.
        await { list.findViewHolderForAdapterPosition(0) }!!.itemView.performClick()
        shadowOf(picker).clickMenuItem(R.id.action_save)
        assertTrue(picker.isFinishing)
        // The picker's result is passed back to main by hand with the original request code.
        // Idling the looper runs any posted work before the saved value is read.
        shadowOf(main).internalCallDispatchActivityResult(null, request.requestCode, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("""["com.alpha"]""", prefs.getString("protect_app_json_array", ""))
        assertEquals(listOf("Alpha"), main.names(R.id.protectAppList))
    }

    @Test
    fun appsToForceStopArePickedWithoutPermissionsAndSaved() {
        install("com.alpha", "Alpha")
        // The saved entry is for an uninstalled package, yet the extra below carries it unchanged.
        prefs.put("force_stop_app_json_array", """["com.gone"]""")
        val main = launch()
        shadowOf(main).clearNextStartedActivities()
        // No permissions are granted here, but the picker still opens directly.
        main.findViewById<View>(R.id.managerForceStopApps).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(AppsPickerActivity::class.java.name, request.intent.component!!.className)
        assertEquals("""["com.gone"]""", request.intent.getStringExtra(AppsPickerActivity.SELECTED_APP_JSON_ARRAY))

        shadowOf(main).internalCallDispatchActivityResult(null, request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(AppsPickerActivity.SELECTED_APP_JSON_ARRAY, """["com.alpha"]"""))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("""["com.alpha"]""", prefs.getString("force_stop_app_json_array", ""))
        assertEquals(listOf("Alpha"), main.names(R.id.forceStopAppList))
        // Only the force-stop list changed; a result for this request code leaves the protect list
        // empty.
        assertEquals(listOf<String>(), main.names(R.id.protectAppList))
    }

    @Test
    fun aPickerResultReachingTheRecreatedScreenIsSaved() {
        val main = launch()
        main.findViewById<View>(R.id.managerForceStopApps).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // Recreated while the picker was open: the result comes before the screen is shown.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        shadowOf(controller.get()).internalCallDispatchActivityResult(null, request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(AppsPickerActivity.SELECTED_APP_JSON_ARRAY, """["com.alpha"]"""))
        controller.resume().visible()
        assertEquals("""["com.alpha"]""", prefs.getString("force_stop_app_json_array", ""))
    }

    /**
     * Main permissions are granted and usage access is reset, so only the switch's own permission
     * is missing at first. The first click must leave the switch off and the key false, and open
     * the permission screen with requestType. After grant(), the clicks toggle both the saved key
     * and the container. Reading with a default of true at the end proves that false was actually
     * written.
     */
    private fun assertSwitchNeedsPermission(switchId: Int, containerId: Int, key: String, requestType: String, grant: () -> Unit) {
        grantMainPermissions()
        setUsageAccess(AppOpsManager.MODE_DEFAULT)
        val main = launch()
        val switch = main.findViewById<SwitchCompat>(switchId)

        switch.performClick()
        assertFalse(switch.isChecked)
        assertFalse(prefs.getBoolean(key, false))
        val request = shadowOf(main).nextStartedActivity
        assertEquals(PermissionRequestActivity::class.java.name, request.component!!.className)
        assertEquals(requestType, request.getStringExtra(PermissionRequestActivity.PERMISSION_REQUEST_TYPE))

        grant()
        switch.performClick()
        assertTrue(prefs.getBoolean(key, false))
        assertEquals(View.VISIBLE, main.findViewById<View>(containerId).visibility)
        switch.performClick()
        assertFalse(prefs.getBoolean(key, true))
        assertEquals(View.GONE, main.findViewById<View>(containerId).visibility)
    }

    /**
     * The notification switch is gated by the overlay permission.
     */
    @Test
    fun overlaySwitchIsSavedOnlyWithTheOverlayPermission() =
        assertSwitchNeedsPermission(R.id.notificationSwitch, R.id.notificationStyleContainer,
            "display_notification_in_do_not_disturb", PermissionRequestActivity.REQUEST_OVERLAY) {
            ShadowSettings.setCanDrawOverlays(true)
        }

    /**
     * The force-stop switch is gated by usage access.
     */
    @Test
    fun forceStopSwitchIsSavedOnlyWithUsageAccess() =
        assertSwitchNeedsPermission(R.id.forceStopSwitch, R.id.forceStopAppsContainer,
            "force_stop", PermissionRequestActivity.REQUEST_USAGE_ACCESS) {
            setUsageAccess(AppOpsManager.MODE_ALLOWED)
        }
}
