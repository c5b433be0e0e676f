/*
 * Wraps one private SharedPreferences file in typed getters, each taking a default, and typed
 * setters that commit through apply. The companion holds the default look of the floating message,
 * which readers of the style keys pass as defaults.
 */
package com.fennotix.shutup

import android.content.Context
import com.fennotix.shutup.ui.widget.MessagePosition

class PrefsManager(context: Context) {
    companion object {
        val DEFAULT_NOTIFICATION_POSITION = MessagePosition.TOP.name
        /**
         * The literal is a Long because it exceeds Int.MAX_VALUE; toInt keeps the ARGB bits as a
         * negative Int.
         */
        const val DEFAULT_NOTIFICATION_BACKGROUND_COLOR = 0xE6323232.toInt()
        const val DEFAULT_NOTIFICATION_TEXT_COLOR = 0xFFFFFFFF.toInt()
    }

    // The activities and services share this one file, so what one saves the others read.
    private val prefs = context.getSharedPreferences("shutup", Context.MODE_PRIVATE)

    /**
     * The platform call is typed as nullable, so the elvis guarantees a non-null String.
     */
    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default
    /**
     * Reading a key that was stored with a different type throws ClassCastException.
     */
    fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)
    fun getInt(key: String, default: Int) = prefs.getInt(key, default)
    fun getFloat(key: String, default: Float) = prefs.getFloat(key, default)

    /**
     * apply updates memory at once and writes the file in the background, so a read right after
     * sees the new value.
     */
    fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun put(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun put(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()
}
