/*
 * Tests the app picker. It lists installed non-system apps that have a launcher activity, puts the
 * apps from the passed JSON array first, and toggles a checkmark when a row is tapped. Saving
 * returns the checked packages as a JSON array in the activity result. Rows are read through await
 * because the list is filled off the main thread.
 */
package com.fennotix.shutup.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennotix.shutup.R
import com.fennotix.shutup.app
import com.fennotix.shutup.await
import com.fennotix.shutup.install
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class AppsPickerActivityTest {
    @Test
    fun listsUserAppsSelectedFirstEachByNameAndTogglesTheirChecks() {
        install("com.c", "Charlie")
        install("com.a", "Alpha")
        install("com.b", "Bravo")
        // A system app must not be listed.
        install("com.sys", "System", system = true)
        val intent = Intent(app, AppsPickerActivity::class.java)
            .putExtra(AppsPickerActivity.SELECTED_APP_JSON_ARRAY, """["com.gone","com.c","com.b"]""")
        val picker = Robolectric.buildActivity(AppsPickerActivity::class.java, intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.appList)
        // Waits for each position's view holder, so every row exists before it is read.
        val rows = { (0 until list.adapter!!.itemCount).map { await { list.findViewHolderForAdapterPosition(it) }.itemView } }
        val checked = { rows().map { it.findViewById<View>(R.id.checkbox).visibility == View.VISIBLE } }

        await { list.adapter }
        // Selected apps come first sorted by name, Bravo before Charlie despite the array's order,
        // followed by the rest.
        assertEquals(listOf("Bravo", "Charlie", "Alpha"), rows().map { it.findViewById<TextView>(R.id.name).text })
        assertEquals(listOf(true, true, false), checked())

        // Unchecks Bravo and checks Alpha.
        rows()[0].performClick()
        rows()[2].performClick()
        assertEquals(listOf(false, true, true), checked())
        shadowOf(picker).clickMenuItem(R.id.action_save)
        // The result follows list order, Charlie then Alpha, and drops Bravo.
        assertEquals("""["com.c","com.a"]""",
            shadowOf(picker).resultIntent.getStringExtra(AppsPickerActivity.SELECTED_APP_JSON_ARRAY))
    }

    @Test
    fun savingWhileTheListLoadsKeepsThePickerOpen() {
        val intent = Intent(app, AppsPickerActivity::class.java)
            .putExtra(AppsPickerActivity.SELECTED_APP_JSON_ARRAY, """["com.c"]""")
        // Not yet shown, so the loaded list is not handed to the screen.
        val picker = Robolectric.buildActivity(AppsPickerActivity::class.java, intent).create().start().resume().get()
        // The save item is reported as handled even though nothing is loaded.
        assertTrue(picker.onOptionsItemSelected(RoboMenuItem(R.id.action_save)))
        assertFalse(picker.isFinishing)
    }
}
