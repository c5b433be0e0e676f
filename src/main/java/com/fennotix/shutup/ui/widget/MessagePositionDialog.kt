/*
 * Shows a list dialog of the top, center and bottom labels and forwards the tapped entry as a
 * MessagePosition to the listener the host set.
 */
package com.fennotix.shutup.ui.widget

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fennotix.shutup.R

/**
 * Offers the three message positions; the listener gets the one tapped.
 */
class MessagePositionDialog : DialogFragment() {
    companion object {
        fun newInstance() = MessagePositionDialog()
    }

    /**
     * Held only in memory. After the fragment is recreated it is null, and a tap does nothing
     * until the host sets it again.
     */
    private var onItemClickListener: ((MessagePosition) -> Unit)? = null

    fun setOnItemClickListener(listener: (MessagePosition) -> Unit) {
        onItemClickListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = arrayOf(getString(R.string.top), getString(R.string.center), getString(R.string.bottom))
        // The label order must match the enum's declaration order, because the tapped index picks
        // from MessagePosition.values(); AlertDialog closes after an item tap.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.position)
            .setItems(labels) { _, which -> onItemClickListener?.invoke(MessagePosition.values()[which]) }
            .create()
    }
}
