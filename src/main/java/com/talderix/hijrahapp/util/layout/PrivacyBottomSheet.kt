/*
 * Shows a non-cancelable bottom sheet that asks the user to accept the privacy policy, and
 * restarts the app once they accept. The companion reads a shared-preferences flag and shows the
 * sheet while that flag is still true. The accept button sets the flag to false, dismisses the
 * sheet and relaunches the app's launch activity. Both sides must use the same preference file and
 * key.
 */
package com.talderix.hijrahapp.util.layout

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.talderix.hijrahapp.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PrivacyBottomSheet : BottomSheetDialogFragment() {


    companion object {

        private const val PRIVACY_PREF_STORAGE = "PrivacyPreferences"
        private const val PRIVACY_STORAGE_KEY = "not_agreed_yet"

        /**
         * An empty privacy_policy_url resource turns the prompt off before any preference is read.
         */
        fun showPrivacySheetIfNeeded(context: AppCompatActivity) {
            val privacyUrl = context.getString(R.string.privacy_policy_url)
            if (privacyUrl.isEmpty()) return

            val prefs = context.getSharedPreferences(PRIVACY_PREF_STORAGE, Context.MODE_PRIVATE)
            // A missing key reads as true, so a fresh install always gets the sheet.
            val notAgreedBefore = prefs.getBoolean(PRIVACY_STORAGE_KEY, true)

            if (notAgreedBefore) {
                val bottomSheet = PrivacyBottomSheet()
                bottomSheet.isCancelable = false // Disable dismissal
                bottomSheet.show(context.supportFragmentManager, bottomSheet.tag)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate layout for bottom sheet
        val view = inflater.inflate(R.layout.bottom_sheet_privacy, container, false)

        // Summary text view
        val summaryText = view.findViewById<TextView>(R.id.privacy_summary_text)

        val htmlText = getString(R.string.privacy_policy_summary, getString(R.string.privacy_policy_url))
        summaryText.text = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        summaryText.movementMethod = LinkMovementMethod.getInstance() // Make link clickable

        val acceptButton = view.findViewById<Button>(R.id.privacy_accept_button)
        acceptButton.setOnClickListener {
            val context = requireContext()
            val sharedPreferences = context.getSharedPreferences(PRIVACY_PREF_STORAGE, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            // Writing false here is what makes later showPrivacySheetIfNeeded calls skip the
            // sheet. apply() updates the in-memory value at once and saves to disk in the
            // background.
            editor.putBoolean(PRIVACY_STORAGE_KEY, false)
            editor.apply()
            dismiss()
            Toast.makeText(requireContext(), "Aplikasi memuat ulang untuk penyegaran", Toast.LENGTH_SHORT).show()
            // If the package has no launch intent, the sheet only dismisses and the app is not
            // restarted.
            val intent = requireActivity().packageManager.getLaunchIntentForPackage(requireActivity().packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Finishing every activity in the task first means the app restarts from its entry
                // screen.
                requireActivity().finishAffinity()
                startActivity(intent)
            }
        }

        return view
    }
}
