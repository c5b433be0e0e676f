/*
 * Stand-in for the ad service, which can't be had here: init() loads and shows no ad.
 */
package com.fennotix.shutup

import android.app.Activity

class AdsManager(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    fun init() {}
}
