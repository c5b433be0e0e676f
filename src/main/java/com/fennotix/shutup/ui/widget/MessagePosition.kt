package com.fennotix.shutup.ui.widget

/**
 * Where the floating notification message stands on the screen; saved by name.
 */
enum class MessagePosition {
    TOP,
    CENTER,
    BOTTOM
}
