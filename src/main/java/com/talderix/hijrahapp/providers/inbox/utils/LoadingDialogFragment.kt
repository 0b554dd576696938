/*
 * Shows the dialog_loading layout inside an AlertDialog hosted by a DialogFragment, so the
 * fragment manager rebuilds it after configuration changes. Callers create it with newInstance()
 * and can use TAG both to show it and to find it again through findFragmentByTag.
 */
package com.talderix.hijrahapp.providers.inbox.utils

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.talderix.hijrahapp.R

class LoadingDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "LoadingDialog"
        fun newInstance() = LoadingDialogFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(requireContext())
        // The parent is null because AlertDialog supplies the container through setView.
        val view = inflater.inflate(R.layout.dialog_loading, null)

        return AlertDialog.Builder(requireContext())
            .setView(view)
            .setCancelable(false)
            .create()
    }
}
