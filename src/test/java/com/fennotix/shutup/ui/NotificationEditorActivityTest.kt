/*
 * Tests the screen that edits the floating message's look. Picking a position in the dialog, both
 * colours in the colour picker, and the text size and width seek bars each store a preference and
 * update the preview in one step. A second test recreates the activity while the colour picker is
 * open and checks that a colour picked afterwards is still stored under the text-colour key.
 */
package com.fennotix.shutup.ui

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.fennotix.shutup.PrefsManager
import com.fennotix.shutup.R
import com.fennotix.shutup.app
import com.fennotix.shutup.dp2px
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationEditorActivityTest {
    @Test
    fun eachStyleChoiceIsSavedAndPreviewed() {
        val prefs = PrefsManager(app)
        val editor = Robolectric.buildActivity(NotificationEditorActivity::class.java).setup().get()
        val preview = editor.findViewById<TextView>(R.id.textView)
        val position = editor.findViewById<TextView>(R.id.positionText)
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        // With nothing saved the position is TOP, shown by its label.
        assertEquals("Top", position.text)

        editor.findViewById<View>(R.id.positionContainer).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Index 2 is BOTTOM, the third label; tapping it stores the enum name and closes the
        // dialog.
        dialog.listView.performItemClick(null, 2, 2)
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("BOTTOM", prefs.getString("notification_position", ""))
        assertEquals("Bottom", position.text)

        // Each colour row opens the picker, which reports the chosen colour to the editor.
        mapOf(R.id.backgroundColorContainer to Color.RED, R.id.textColorContainer to Color.BLUE).forEach { (row, color) ->
            editor.findViewById<View>(row).performClick()
            idle()
            assertTrue(editor.supportFragmentManager.fragments.last() is ColorPickerDialog)
            // Both rows call back with dialog id 0, so the editor must tell them apart by which
            // row opened the picker, as the assertions below show.
            editor.onColorSelected(0, color)
        }
        assertEquals(Color.RED, prefs.getInt("notification_background_color", 0))
        assertEquals(Color.RED, editor.findViewById<CardView>(R.id.cardContainer).cardBackgroundColor.defaultColor)
        assertEquals(Color.BLUE, prefs.getInt("notification_text_color", 0))
        assertEquals(Color.BLUE, preview.currentTextColor)

        editor.findViewById<SeekBar>(R.id.textSizeSeekBar).progress = 6
        // Progress 6 is stored as 18 sp.
        assertEquals(18f, prefs.getFloat("notification_text_size", 0f))
        // The preview's textSize is in pixels, so 18 sp is multiplied by scaledDensity.
        assertEquals(18f * editor.resources.displayMetrics.scaledDensity, preview.textSize)
        editor.findViewById<SeekBar>(R.id.widthSeekBar).progress = 50
        // Progress 50 is stored as 150 dp, and the preview's width is that value converted to
        // pixels.
        assertEquals(150, prefs.getInt("notification_width", 0))
        assertEquals(dp2px(150, editor), preview.layoutParams.width)
    }

    @Test
    fun aColourChosenAfterRotationIsSaved() {
        val controller = Robolectric.buildActivity(NotificationEditorActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.textColorContainer).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // recreate rebuilds the activity, and the fragment manager restores the open picker into
        // it.
        val editor = controller.recreate().get()
        assertTrue(editor.supportFragmentManager.fragments.last() is ColorPickerDialog)
        // The recreated editor must still remember that the text-colour row opened the picker.
        editor.onColorSelected(0, Color.BLUE)
        assertEquals(Color.BLUE, PrefsManager(app).getInt("notification_text_color", 0))
    }
}
