/*
 * Holds one installed app's package name, display label and icon.
 */
package com.fennotix.shutup.ui

import android.graphics.drawable.Drawable

data class AppInfo(
    val packageName: String,
    val name: String,
    val icon: Drawable
)
