/*
 * Watches notifications from other apps and, while the "protecting" preference is on, shows their
 * title and text in a floating overlay and re-posts them as grouped notifications of this app.
 * Start and stop intents sent to onStartCommand run or interrupt a background thread that cancels
 * every other app's active notification about every 10 ms, but a start only takes effect once the
 * listener has connected. The overlay view is created in onCreate, placed from preferences by
 * updateMessagePosition, added or updated on the main thread, and removed four seconds after the
 * latest message. appLastMessageMap keeps the last title and text per package so that an unchanged
 * message is not re-posted.
 */
package com.fennotix.shutup.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap

import com.fennotix.shutup.PrefsManager
import com.fennotix.shutup.R
import com.fennotix.shutup.dp2px
import com.fennotix.shutup.ui.overlay.NotificationMessageView
import com.fennotix.shutup.ui.widget.MessagePosition

import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

/**
 * A [NotificationListenerService] that cancels other apps' notifications on request, shows their text
 * in an overlay and re-posts them grouped under this app.
 */
class NotificationService : NotificationListenerService() {
    /**
     * Lazy, so the system service is looked up on first use, after the service has a context.
     */
    private val windowManager: WindowManager by lazy { getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    private val prefs: PrefsManager by lazy { PrefsManager(this) }
    /**
     * Set in onCreate; displayNotificationInfo and updateMessagePosition depend on onCreate having
     * run first.
     */
    private lateinit var messageView: NotificationMessageView
    /**
     * Flipped by the connect and disconnect callbacks and read by the start action before it
     * launches the cancel loop.
     */
    private var isListenerConnected = false
    /**
     * Holds the running cancel loop so that a stop or a repeated start can interrupt it; null
     * until the first start.
     */
    private var thread: Thread? = null
    /**
     * Replaced on each displayed message, because a Timer cannot schedule new tasks once it has
     * been cancelled.
     */
    private var timer = Timer()
    /**
     * Maps a package name to the title plus text of its last re-posted message; it gains one entry
     * per package and is never cleared here.
     */
    private val appLastMessageMap = mutableMapOf<String, String>()

    /**
     * Read again on every access, so a rotation is reflected in the next placement.
     */
    private val screenWidth: Int
        get() {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }

    private val screenHeight: Int
        get() {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }

    override fun onCreate() {
        super.onCreate()
        messageView = NotificationMessageView(this)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        isListenerConnected = true
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        isListenerConnected = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_CANCEL_NOTIFICATION -> {
                // A start request that arrives while disconnected does nothing, and nothing here
                // retries it when the listener connects later.
                if (isListenerConnected) {
                    // Keep cancelling every other app's notification until the thread is interrupted;
                    // a repeated start interrupts the thread it replaces, so one loop runs at a time
                    thread?.interrupt()
                    thread = Thread {
                        Timber.d("Start to cancel notifications")
                        // The loop exits only once this thread's own interrupt flag is set; a stop
                        // request sets it from outside, and a sleep interrupted mid-wait clears
                        // the flag, so the catch sets it again or the loop would spin on.
                        while (!Thread.currentThread().isInterrupted) {
                            val notifications = activeNotifications
                            notifications?.forEach {
                                // This app's own package is skipped, so the grouped copies this
                                // service posts stay visible.
                                if (it.packageName != this@NotificationService.packageName) {
                                    cancelNotification(it.key)
                                }
                            }
                            try {
                                Thread.sleep(10)
                            } catch (e: InterruptedException) {
                                Thread.currentThread().interrupt()
                            }
                        }
                    }
                    thread?.start()
                }
            }
            ACTION_STOP_CANCEL_NOTIFICATION -> {
                Timber.d("Stop to cancel notifications")
                thread?.interrupt()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        super.onNotificationPosted(sbn)
        // This app's own posts are skipped, so the re-posted copies do not feed back into this
        // handler.
        if (prefs.getBoolean("protecting", false) && sbn.packageName != packageName) {
            displayNotificationInfo(sbn)
        }
    }

    private fun displayNotificationInfo(sbn: StatusBarNotification) {
        val extras = sbn.notification.extras
        // A missing key gives an empty string. For example, a notification with only the title
        // "Bob" yields "Bob" and "".
        val title = if (extras.containsKey(Notification.EXTRA_TITLE))
            extras.getCharSequence(Notification.EXTRA_TITLE, "").toString() else ""
        val text = if (extras.containsKey(Notification.EXTRA_TEXT))
            extras.getCharSequence(Notification.EXTRA_TEXT, "").toString() else ""

        // Only a notification whose title and text are both blank is dropped; one with just a
        // title still goes on to be shown and re-posted.
        if (title.isBlank() && text.isBlank()) {
            return
        }

        if (prefs.getBoolean("display_notification_in_do_not_disturb", false)) {
            // With the example above, the overlay reads "Bob: ".
            messageView.setText(String.format("%s: %s", title, text))
            // Cancelling the pending removal restarts the four-second window, so the overlay stays
            // up until four seconds after the most recent message.
            timer.cancel()
            timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own thread, so the removal is posted to the main thread,
                    // where the overlay is added and updated; the check skips removal when the view
                    // was never added or is already gone.
                    Handler(Looper.getMainLooper()).post {
                        if (messageView.parent != null) {
                            windowManager.removeView(messageView)
                        }
                    }
                }
            }, 4000L)
            // The position is computed first so that the layout params used by the posted add or
            // update already carry the new x and y.
            updateMessagePosition()
            Handler(Looper.getMainLooper()).post {
                // The view is added only when it has no parent, and otherwise only relaid out,
                // because an attached view must not be added a second time.
                if (messageView.parent == null) {
                    windowManager.addView(messageView, messageView.windowLayoutParams)
                } else {
                    windowManager.updateViewLayout(messageView, messageView.windowLayoutParams)
                }
            }
        }

        val lastMessage = appLastMessageMap[sbn.packageName]
        // Re-posts only when this package's title plus text changed. "Bob"+"hi" twice posts once,
        // and a later "Bob"+"hey" posts again.
        if (lastMessage == null || lastMessage != title + text) {
            appLastMessageMap[sbn.packageName] = title + text
            val notificationManager = NotificationManagerCompat.from(this@NotificationService)
            val icon = packageManager.getApplicationInfo(sbn.packageName, PackageManager.GET_META_DATA)
                    .loadIcon(packageManager)
            val notificationInfo = NotificationCompat.Builder(this, "app_channel_id")
                    .setSmallIcon(R.drawable.ic_notification_messages)
                    .setLargeIcon(icon.toBitmap())
                    .setContentTitle(title)
                    .setContentText(text)
                    .setGroup(GROUP_NOTIFICATION_KEY)
                    .apply {
                        // Packages without a launch activity give null, and their re-posted
                        // notification then has no tap action.
                        val intent = packageManager.getLaunchIntentForPackage(sbn.packageName)
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            setContentIntent(PendingIntent.getActivity(this@NotificationService, 0, intent, 0))
                        }
                    }
                    .build()

            // The summary shares the group key, so the system can bundle the per-message
            // notifications under it.
            val notificationGroup = NotificationCompat.Builder(this, "app_channel_id")
                    .setSmallIcon(R.drawable.ic_notification_messages)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setGroupSummary(true)
                    .setGroup(GROUP_NOTIFICATION_KEY)
                    .build()

            // The message id comes from the original post time, so a new message gets its own
            // entry, while the summary always uses the fixed GROUP_NOTIFICATION_ID and replaces
            // itself.
            notificationManager.notify(sbn.postTime.toInt(), notificationInfo)
            notificationManager.notify(GROUP_NOTIFICATION_ID, notificationGroup)
        }
    }

    private fun updateMessagePosition() {
        // The width is stored in dp with a default of 250 and is converted to pixels for the
        // centering math.
        val width = prefs.getInt("notification_width", 250)
        val messageWidth = dp2px(width, this)
        val maxMessageViewHeight = resources.getDimensionPixelSize(R.dimen.max_message_view_height)
        val position = MessagePosition.valueOf(prefs.getString("notification_position",
                PrefsManager.DEFAULT_NOTIFICATION_POSITION))
        when (position) {
            MessagePosition.TOP -> {
                // The view is centered horizontally. For example, a 1080 px screen and a 750 px
                // message width give x = 540 - 375 = 165.
                messageView.windowLayoutParams.x = screenWidth / 2 - messageWidth / 2
                messageView.windowLayoutParams.y = dp2px(16, this)
            }
            MessagePosition.CENTER -> {
                messageView.windowLayoutParams.x = screenWidth / 2 - messageWidth / 2
                // Centering uses the maximum view height rather than the current one, so the box
                // sits as if it were at full height.
                messageView.windowLayoutParams.y = screenHeight / 2 - maxMessageViewHeight / 2
            }
            MessagePosition.BOTTOM -> {
                messageView.windowLayoutParams.x = screenWidth / 2 - messageWidth / 2
                // For example, a 2340 px screen height, a 300 px maximum height and a 48 px margin
                // give y = 1992.
                messageView.windowLayoutParams.y = screenHeight - maxMessageViewHeight - dp2px(16, this)
            }
        }
    }

    companion object {
        /**
         * Intent actions that callers pass to onStartCommand to start or stop the cancel loop.
         */
        const val ACTION_START_CANCEL_NOTIFICATION = "action_start_cancel_notification"
        const val ACTION_STOP_CANCEL_NOTIFICATION = "action_stop_cancel_notification"
        private const val GROUP_NOTIFICATION_KEY = "group_notification_key"
        /**
         * A fixed id, so each summary post replaces the previous summary instead of adding
         * another.
         */
        private const val GROUP_NOTIFICATION_ID = 213
    }
}
