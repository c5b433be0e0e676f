/*
 * Lets the user restyle a custom notification (background and text colour, text size, width and
 * on-screen position) against a live preview card. Each control writes its new value straight into
 * PrefsManager and then calls setUpData, which rereads every pref and restyles the preview, so the
 * stored prefs are what the screen shows. Both colour rows share one picker dialog, and
 * currentColorMode tells onColorSelected which key to write. onCreate must create prefsManager
 * before setUpData and setUpEvents, since both read it at once.
 */
package com.fennotix.shutup.ui

import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.cardview.widget.CardView
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.fennotix.shutup.PrefsManager
import com.fennotix.shutup.R
import com.fennotix.shutup.dp2px
import com.fennotix.shutup.px2dp
import com.fennotix.shutup.ui.widget.MessagePosition
import com.fennotix.shutup.ui.widget.MessagePositionDialog

class NotificationEditorActivity : AppCompatActivity(), ColorPickerDialogListener {
    private lateinit var prefsManager: PrefsManager

    /**
     * Set by the colour row that was tapped, before the shared picker opens, so onColorSelected
     * knows which pref to write; kept in the saved state, as the open picker outlives a rotation.
     */
    private lateinit var currentColorMode: ColorMode
    /**
     * Measured once, in pixels, on first use; it only caps the width slider.
     */
    private val screenWidth by lazy {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        metrics.widthPixels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_editor)
        prefsManager = PrefsManager(this)
        // The name comes from onSaveInstanceState; when the key is absent the field stays
        // uninitialised until a colour row is tapped.
        savedInstanceState?.getString("color_mode")?.let { currentColorMode = ColorMode.valueOf(it) }
        setUpToolbar()
        setUpData()
        setUpEvents()
    }

    /**
     * Rereads all five prefs on each call, with defaults of 14 sp and 250 dp, and is called again
     * after every change, so the swatches and preview never drift from what is stored.
     */
    fun setUpData() {
        val textView = findViewById<TextView>(R.id.textView)
        val backgroundColor = prefsManager.getInt("notification_background_color", PrefsManager.DEFAULT_NOTIFICATION_BACKGROUND_COLOR)
        val textColor = prefsManager.getInt("notification_text_color", PrefsManager.DEFAULT_NOTIFICATION_TEXT_COLOR)
        val textSize = prefsManager.getFloat("notification_text_size", 14f)
        val width = prefsManager.getInt("notification_width", 250)
        findViewById<CardView>(R.id.cardContainer).setCardBackgroundColor(backgroundColor)
        findViewById<View>(R.id.backgroundColorView).setBackgroundColor(backgroundColor)
        findViewById<View>(R.id.textColorView).setBackgroundColor(textColor)
        textView.setTextColor(textColor)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        // Width is stored in dp and converted to pixels here; assigning layoutParams back makes
        // the view apply the new width.
        textView.layoutParams = textView.layoutParams.apply {
            this.width = dp2px(width, this@NotificationEditorActivity)
        }
        // valueOf needs the stored string to be an exact constant name, which holds because the
        // position dialog stores it.name.
        findViewById<TextView>(R.id.positionText).text = when(MessagePosition.valueOf(prefsManager.getString("notification_position", PrefsManager.DEFAULT_NOTIFICATION_POSITION))) {
            MessagePosition.TOP -> getString(R.string.top)
            MessagePosition.CENTER -> getString(R.string.center)
            MessagePosition.BOTTOM -> getString(R.string.bottom)
        }
        // Newlines in the position label are turned into spaces so it shows on one line.
        findViewById<TextView>(R.id.positionText).text = findViewById<TextView>(R.id.positionText).text.toString().replace("\n", " ")
    }

    private fun setUpEvents() {
        findViewById<LinearLayout>(R.id.positionContainer).setOnClickListener {
            val messagePositionDialog = MessagePositionDialog.newInstance()
            messagePositionDialog.setOnItemClickListener {
                // Stores the enum name, the form valueOf reads back in setUpData.
                prefsManager.put("notification_position", it.name)
                setUpData()
                messagePositionDialog.dismiss()
            }
            messagePositionDialog.show(supportFragmentManager, MessagePositionDialog::class.java.name)
        }
        findViewById<LinearLayout>(R.id.backgroundColorContainer).setOnClickListener {
            // Set before the picker opens, because onColorSelected reads it to choose the pref
            // key.
            currentColorMode = ColorMode.BACKGROUND
            val backgroundColor = prefsManager.getInt("notification_background_color", PrefsManager.DEFAULT_NOTIFICATION_BACKGROUND_COLOR)
            ColorPickerDialog.newBuilder()
                .setColor(backgroundColor)
                .setShowAlphaSlider(true)
                .show(this@NotificationEditorActivity)
        }
        findViewById<LinearLayout>(R.id.textColorContainer).setOnClickListener {
            currentColorMode = ColorMode.TEXT
            val textColor = prefsManager.getInt("notification_text_color", PrefsManager.DEFAULT_NOTIFICATION_TEXT_COLOR)
            ColorPickerDialog.newBuilder()
                .setColor(textColor)
                .setShowAlphaSlider(true)
                .show(this@NotificationEditorActivity)
        }
        // text size
        val textSize = prefsManager.getFloat("notification_text_size", 14f)
        // Progress 0..12 maps to 12..24 sp; a stored 14f gives progress 2, and toInt drops any
        // fraction.
        val minTextSize = 12
        val maxTextSize = 24
        val step = 1
        findViewById<AppCompatSeekBar>(R.id.textSizeSeekBar).max = (maxTextSize - minTextSize) / step
        // Progress is set before the listener is attached, so this initial value neither writes a
        // pref nor triggers setUpData.
        findViewById<AppCompatSeekBar>(R.id.textSizeSeekBar).progress = (textSize - minTextSize).toInt()
        findViewById<AppCompatSeekBar>(R.id.textSizeSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 5 gives 12 + 5 = 17 sp; every move writes the pref and restyles the
                // preview at once.
                val newTextSize = (minTextSize + (progress * step)).toFloat()
                prefsManager.put("notification_text_size", newTextSize)
                setUpData()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })

        // width
        val maxWidth = px2dp(screenWidth * 0.8f, this@NotificationEditorActivity)
        val width = prefsManager.getInt("notification_width", 250)
        val minWidth = 100
        findViewById<AppCompatSeekBar>(R.id.widthSeekBar).max = (maxWidth - minWidth) / step
        // SeekBar clamps progress to 0..max, so a stored width wider than the cap shows at the end
        // of the bar while the pref stays unchanged.
        findViewById<AppCompatSeekBar>(R.id.widthSeekBar).progress = (width - minWidth)
        findViewById<AppCompatSeekBar>(R.id.widthSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 150 gives 100 + 150 = 250 dp, the default width.
                val newWidth = minWidth + (progress * step)
                prefsManager.put("notification_width", newWidth)
                setUpData()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only once a colour row has set the field; the guard avoids reading it while
        // uninitialised.
        if (::currentColorMode.isInitialized) outState.putString("color_mode", currentColorMode.name)
    }

    override fun onColorSelected(dialogId: Int, color: Int) {
        // Both branches end in setUpData, so the swatch and the preview card take the chosen
        // colour straight away.
        when(currentColorMode) {
            ColorMode.BACKGROUND -> {
                prefsManager.put("notification_background_color", color)
                setUpData()
            }
            ColorMode.TEXT -> {
                prefsManager.put("notification_text_color", color)
                setUpData()
            }
        }
    }

    /**
     * A dismissal leaves the prefs as they were, since only a selection writes them.
     */
    override fun onDialogDismissed(dialogId: Int) {

    }

    enum class ColorMode {
        BACKGROUND,
        TEXT
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow enabled in setUpToolbar arrives as android.R.id.home and closes the editor;
        // the call is still passed to super.
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setUpToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.edit_custom_notification)
    }
}
