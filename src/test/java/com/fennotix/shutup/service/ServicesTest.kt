/*
 * Robolectric tests that drive the services through their entry points. The accessibility service
 * receives built window trees and window events, and the notification listener and call screening
 * service receive start intents and posted items. The tests check the shared protecting flag,
 * ongoing notification 9358, and the start actions the accessibility service sends to the other
 * two services, in order. They also cover force stopping through each app's Settings page,
 * cancelling and reposting other apps' notifications together with the floating message, and
 * rejecting calls. Preferences written at the start of each test configure the services, which
 * read the same file.
 */
package com.fennotix.shutup.service

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.fennotix.shutup.PrefsManager
import com.fennotix.shutup.R
import com.fennotix.shutup.app
import com.fennotix.shutup.await
import com.fennotix.shutup.dp2px
import com.fennotix.shutup.install
import com.fennotix.shutup.ui.overlay.NotificationMessageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** A node of the active window, as the system hands it to the accessibility service. */
open class Node(pkg: String, text: String? = null, private val kids: List<Node> = listOf(), val onClick: () -> Unit = {}) :
    AccessibilityNodeInfo() {
    // Counts performAction calls of any action, so tests can tell how often the service pressed a
    // node.
    var clicks = 0

    // Every node starts clickable and enabled so the service may act on it; a test disables one
    // through isEnabled.
    init {
        packageName = pkg
        this.text = text
        isClickable = true
        isEnabled = true
    }

    override fun getChildCount() = kids.size
    override fun getChild(index: Int): AccessibilityNodeInfo = kids[index]
    // Searches children before the node itself and matches substrings case-insensitively. For
    // example, searching "force" under a root holding "Force stop" returns that node.
    override fun findAccessibilityNodeInfosByText(text: String): List<AccessibilityNodeInfo> =
        kids.flatMap { it.findAccessibilityNodeInfosByText(text) } +
                listOfNotNull(this.takeIf { it.text?.contains(text, true) == true })

    // Ignores which action was requested: it counts the call, then runs onClick so a test can
    // change page state, such as disabling Force stop once OK is pressed.
    override fun performAction(action: Int): Boolean {
        clicks++
        onClick()
        return true
    }
}

/**
 * JUnit creates a new instance for each test, so these fields start fresh every time.
 */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val prefs = PrefsManager(app)
    /**
     * Shadow of the system notification manager, used to read what the services posted by id.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Created but never bound by the system; tests call onAccessibilityEvent on it directly.
     */
    private val accessibility = Robolectric.buildService(MyAccessibilityService::class.java).create().get()

    /**
     * Makes root the active window and fires a windows-changed event, which is how the service
     * learns which app is in front. The default root carries only a package name.
     */
    private fun switchTo(packageName: String, root: AccessibilityNodeInfo = Node(packageName)) {
        shadowOf(accessibility).setRootInActiveWindow(root)
        accessibility.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
    }

    /**
     * Drains the queue of started-service intents and returns their actions in start order.
     * Because reading also empties the queue, a bare call discards earlier starts.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    /**
     * Records one daily usage entry last used millis ago. For example, 60_000 gives a last use one
     * minute before now and a first timestamp two minutes before.
     */
    private fun usedAgo(packageName: String, millis: Long) {
        val now = System.currentTimeMillis()
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(now - 2 * millis).setLastTimeStamp(now - millis).setLastTimeUsed(now - millis).build())
    }

    /**
     * Entering a listed app sets protecting, posts ongoing notification 9358 and starts the
     * notification-cancel service, then the call-reject service. Leaving does the reverse with the
     * stop actions and removes 9358.
     */
    @Test
    fun switchingToAProtectedAppProtectsUntilAnotherAppComes() {
        // The protected list is stored as a JSON array string of package names.
        prefs.put("protect_app_json_array", """["com.game"]""")
        switchTo("com.game")
        assertTrue(prefs.getBoolean("protecting", false))
        val ongoing = notifications.getNotification(9358)
        assertEquals(app.getString(R.string.in_protecting), ongoing.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf(NotificationService.ACTION_START_CANCEL_NOTIFICATION,
            MyCallScreeningService.ACTION_START_REJECT_CALLS), startedServices())

        switchTo("com.other")
        assertFalse(prefs.getBoolean("protecting", true))
        assertNull(notifications.getNotification(9358))
        assertEquals(listOf(NotificationService.ACTION_STOP_CANCEL_NOTIFICATION,
            MyCallScreeningService.ACTION_STOP_REJECT_CALLS), startedServices())
    }

    /**
     * None of these may end protection: a switch to the system UI, a move between two protected
     * apps, or a content-changed event whose root belongs to another package.
     */
    @Test
    fun systemUiContentChangesAndMovesBetweenProtectedAppsKeepProtectionRunning() {
        prefs.put("protect_app_json_array", """["com.game","com.maps"]""")
        switchTo("com.game")
        // Discards the two starts from entering, so the final check sees only later ones.
        startedServices()
        switchTo("com.android.systemui")
        switchTo("com.maps")
        shadowOf(accessibility).setRootInActiveWindow(Node("com.other"))
        accessibility.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        assertTrue(prefs.getBoolean("protecting", false))
        assertEquals(listOf<String>(), startedServices())
    }

    /**
     * With force_stop on, entering the protected app shows a hint toast. After a delay it opens
     * the Settings page of a listed, recently used app, presses Force stop and then OK, presses
     * back once and reopens the protected app, finishing with a success toast.
     */
    @Test
    fun enteringAProtectedAppForceStopsListedAppsThroughSettingsAndReopensIt() {
        install("com.game", "Game")
        install("com.chat", "Chat")
        prefs.put("force_stop", true)
        prefs.put("protect_app_json_array", """["com.game"]""")
        // com.game appears in both lists; the expected starts below show that only com.chat gets a
        // Settings page.
        prefs.put("force_stop_app_json_array", """["com.chat","com.game"]""")
        usedAgo("com.chat", 60_000)
        usedAgo("com.game", 60_000)

        switchTo("com.game")
        assertEquals(app.getString(R.string.stop_app_hint), ShadowToast.getTextOfLatestToast())
        val forceStop = Node("com.android.settings", "Force stop")
        // Pressing OK disables Force stop, which marks the app as stopped for the service.
        val confirm = Node("com.android.settings", "OK") { forceStop.isEnabled = false }
        // The Settings page stays in front until the service presses back.
        shadowOf(accessibility).setRootInActiveWindow(object : Node("com.android.settings", null,
            listOf(Node("com.android.settings", "Chat"), forceStop, confirm)) {
            // Once any global action has been performed, the window reports com.game, so the
            // service sees the protected app in front again after its back press.
            override fun getPackageName() =
                if (shadowOf(accessibility).globalActionsPerformed.isEmpty()) "com.android.settings" else "com.game"
        })
        // Moves the clock past the delay before stopping begins, then polls until the success
        // toast shows that stopping has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        await { ShadowToast.getTextOfLatestToast().takeIf { it == app.getString(R.string.success) } }

        // Newest first: the protected app reopened after the Settings page of the one app stopped.
        assertEquals("com.game", shadowOf(app).nextStartedActivity.component!!.packageName)
        // The Settings page for com.chat was opened before the protected app was reopened.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:com.chat", settings.dataString)
        // Only one Settings page opened, so com.game was not stopped even though it is listed and
        // recently used.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, forceStop.clicks)
        assertEquals(1, confirm.clicks)
        // Exactly one back press, made after confirming.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(accessibility).globalActionsPerformed.toList())
    }

    /**
     * An app whose last stop is newer than its last use is skipped. Leaving before stopping begins
     * shows a cancel toast and opens nothing. Leaving while the service waits on a Settings page
     * ends in the success toast without pressing anything further.
     */
    @Test
    fun onlyAppsUsedSinceTheirLastStopAreStoppedAndLeavingCancelsOrAborts() {
        install("com.chat", "Chat")
        prefs.put("force_stop", true)
        prefs.put("protect_app_json_array", """["com.game"]""")
        prefs.put("force_stop_app_json_array", """["com.chat"]""")
        // last_stop_apps_time maps package names to the epoch millis of their last stop. Setting
        // it to now makes it newer than a use one minute ago.
        prefs.put("last_stop_apps_time", """{"com.chat":${System.currentTimeMillis()}}""")
        usedAgo("com.chat", 60_000)
        switchTo("com.game")
        // No toast means nothing was due to be stopped.
        assertEquals(0, ShadowToast.shownToastCount())

        // A use 1 ms ago comes after the stored stop time, so com.chat is due again.
        usedAgo("com.chat", 1)
        switchTo("com.other")
        switchTo("com.game")
        assertEquals(app.getString(R.string.stop_app_hint), ShadowToast.getTextOfLatestToast())
        switchTo("com.other")
        assertEquals(app.getString(R.string.cancel_stop_app_hint), ShadowToast.getTextOfLatestToast())
        // Moving past the delay shows that the cancelled stop never opens a Settings page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(app).nextStartedActivity)

        // Leaving while the stop waits for the app's Settings page stops nothing more.
        switchTo("com.game")
        val forceStop = Node("com.android.settings", "Force stop")
        shadowOf(accessibility).setRootInActiveWindow(Node("com.android.settings", null, listOf(forceStop)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Peeks rather than takes, waiting until the Settings page has been started and stopping
        // is under way.
        await { shadowOf(app).peekNextStartedActivity() }
        switchTo("com.other")
        await { ShadowToast.getTextOfLatestToast().takeIf { it == app.getString(R.string.success) } }
        // Force stop was offered but never pressed after leaving.
        assertEquals(0, forceStop.clicks)
    }

    /**
     * Builds a posted item with a chosen post time; the repost is looked up under the original's
     * post time as its id.
     */
    private fun posted(packageName: String, title: String, text: CharSequence, postTime: Long) = StatusBarNotification(
        packageName, packageName, 1, null, Process.myUid(), 0,
        Notification.Builder(app, "other").setContentTitle(title).setContentText(text).build(),
        UserHandle.getUserHandleForUid(Process.myUid()), null, postTime)

    /**
     * While protecting, the cancel loop removes other apps' notifications but keeps this app's
     * own. A notification posted during protection is reposted under this app's group and channel
     * and shown as a floating message at the saved position and width, which disappears after
     * about four seconds.
     */
    @Test
    fun whileProtectingOtherNotificationsAreCancelledAndRepostedQuietlyWithTheOverlay() {
        install("com.chat", "Chat")
        prefs.put("protecting", true)
        prefs.put("display_notification_in_do_not_disturb", true)
        prefs.put("notification_position", "BOTTOM")
        prefs.put("notification_width", 200)
        prefs.put("notification_background_color", 0xFF00FF00.toInt())
        val controller = Robolectric.buildService(NotificationService::class.java).create()
        val service = controller.get()
        service.onListenerConnected()
        shadowOf(service).addActiveNotification(posted("com.chat", "Ann", "hi", 1))
        // This app's own notification must survive the cancel loop.
        shadowOf(service).addActiveNotification(posted(app.packageName, "mine", "", 2))
        controller.withIntent(Intent(NotificationService.ACTION_START_CANCEL_NOTIFICATION)).startCommand(0, 1)
        // The loop polls every 10 ms; it is read only once stopped, as it changes the list while running.
        Thread.sleep(300)
        controller.withIntent(Intent(NotificationService.ACTION_STOP_CANCEL_NOTIFICATION)).startCommand(0, 2)
        // Gives the loop time to notice the stop before the list is read.
        Thread.sleep(50)
        assertEquals(listOf(app.packageName), service.activeNotifications.map { it.packageName })

        // Apps may give their text styled.
        service.onNotificationPosted(posted("com.chat", "Ann", SpannableString("hi").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 2, 0) }, 1000))
        service.onNotificationPosted(posted("com.chat", "Ann", "hi", 2000))
        prefs.put("protecting", false)
        service.onNotificationPosted(posted("com.chat", "Bob", "yo", 3000))
        // The repost keeps the title and the text as plain characters, joins one group and uses
        // the app's low-importance channel.
        val reposted = notifications.getNotification(1000)
        assertEquals("Ann", reposted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("hi", reposted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("group_notification_key", reposted.group)
        assertEquals("app_channel_id", reposted.channelId)
        // Pins the total number of notifications this app posted after the three posts.
        assertEquals(2, notifications.size())

        // The overlay is added through the main looper, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle()
        val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val windows = Shadow.extract<ShadowWindowManagerImpl>(windowManager)
        val message = windows.views.single() as NotificationMessageView
        val params = message.windowLayoutParams
        val screen = windowManager.defaultDisplay.let { Point().apply { it.getSize(this) } }
        // BOTTOM centres the message horizontally. For example, on a 1080 px wide screen with 200
        // dp at density 2 (400 px), x = 540 - 200 = 340.
        assertEquals(screen.x / 2 - dp2px(200, app) / 2, params.x)
        // y leaves room for the maximum message height plus a 16 dp margin above the bottom edge.
        assertEquals(screen.y - app.resources.getDimensionPixelSize(R.dimen.max_message_view_height) - dp2px(16, app), params.y)
        assertEquals(dp2px(200, app), params.width)
        assertEquals(0xFF00FF00.toInt(), (message as CardView).cardBackgroundColor.defaultColor)
        // The shown text is the title and the text joined by a colon and a space.
        assertEquals("Ann: hi", ((message as ViewGroup).getChildAt(0) as TextView).text)
        // Real time must pass before the removal is posted, then the looper runs it.
        Thread.sleep(4200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any>(), windows.views)
    }

    /**
     * Before the start intent, a screened call gets no response. After it, the call is disallowed,
     * rejected and kept out of the call log, and a notification on the low-importance channel
     * names the caller.
     */
    @Test
    fun callsAreRejectedOnlyWhileStartedAndTheCallerIsNamed() {
        val controller = Robolectric.buildService(MyCallScreeningService::class.java).create()
        val call = CallDetailsBuilder.newBuilder().build()
        // Puts the caller's number in the call's intent extras under the incoming-call address
        // key, so the notification can name 5551234.
        ReflectionHelpers.setField(call, "mIntentExtras", Bundle().apply {
            putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("tel", "5551234", null))
        })
        controller.get().onScreenCall(call)
        assertFalse(shadowOf(controller.get()).lastRespondToCallInput.isPresent)

        controller.withIntent(Intent(MyCallScreeningService.ACTION_START_REJECT_CALLS)).startCommand(0, 1)
        controller.get().onScreenCall(call)
        val response = shadowOf(controller.get()).lastRespondToCallInput.get().callResponse
        assertTrue(response.disallowCall && response.rejectCall && response.skipCallLog)
        // App.displayNotification uses the number's hash as the id, so a single call yields
        // exactly one notification.
        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.blocked_call, "5551234"), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId).importance)
    }
}
