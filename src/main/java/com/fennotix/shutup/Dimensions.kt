/*
 * Converts between dp and pixels with the display density, adding 0.5 before truncating so results
 * round to the nearest pixel.
 */
package com.fennotix.shutup

import android.content.Context

fun dp2px(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

/**
 * Without a distinct JVM name this extension would compile to the same static signature,
 * dp2px(int, Context), as the top-level function above.
 */
@JvmName("intDp2px")
fun Int.dp2px(context: Context): Int = dp2px(this, context)

fun px2dp(px: Float, context: Context): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()
