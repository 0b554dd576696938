package com.talderix.hijrahapp.providers.qibla

import android.content.DialogInterface

/**
 * A custom [android.content.DialogInterface.OnClickListener] that just cancels the dialog.
 */
internal class CancelClickListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, id: Int) {
        // cancel() also fires the dialog's cancel listener, unlike dismiss().
        dialog.cancel()
    }
}
