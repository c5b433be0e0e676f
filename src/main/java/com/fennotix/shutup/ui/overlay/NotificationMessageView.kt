/*
 * Builds a rounded card that holds one text view, together with the window parameters for adding
 * the card as an overlay that takes no input. setText restyles the card from the shared
 * preferences on every call, so edits saved in the editor apply to the next message. The caller
 * sets the text and its own x and y, then adds the view with windowLayoutParams. A width changed
 * after the view is added only takes effect once the params are handed to the window manager
 * again.
 */
package com.fennotix.shutup.ui.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.fennotix.shutup.PrefsManager
import com.fennotix.shutup.R
import com.fennotix.shutup.dp2px

/**
 * The floating message that NotificationService shows over other apps, in the style that
 * NotificationEditorActivity saves and previews.
 */
class NotificationMessageView(context: Context) : CardView(context) {
    private val prefs = PrefsManager(context)

    private val textView = TextView(context).apply {
        val padding = dp2px(12, context)
        setPadding(padding, padding, padding, padding)
        // Caps the height. The service uses this same dimension when it places a bottom message,
        // as the tests check.
        maxHeight = resources.getDimensionPixelSize(R.dimen.max_message_view_height)
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * An overlay window that takes no focus or touch; x and y count from the top left.
     */
    val windowLayoutParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START }

    init {
        radius = dp2px(8, context).toFloat()
        // MATCH_PARENT lets the text fill whatever width the window gives the card.
        addView(textView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setText(text: String) {
        setCardBackgroundColor(prefs.getInt("notification_background_color", PrefsManager.DEFAULT_NOTIFICATION_BACKGROUND_COLOR))
        textView.setTextColor(prefs.getInt("notification_text_color", PrefsManager.DEFAULT_NOTIFICATION_TEXT_COLOR))
        // The size is stored in sp, with a default of 14.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getFloat("notification_text_size", 14f))
        // The width is stored in dp, default 250, and converted here. For example, a stored 200 at
        // density 2 gives 400 px.
        windowLayoutParams.width = dp2px(prefs.getInt("notification_width", 250), context)
        textView.text = text
    }
}
