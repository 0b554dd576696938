/*
 * Shows one of three about screens, chosen by a type string stored as the first entry of a string
 * array under MainActivity.FRAGMENT_DATA in the fragment's arguments. newInstance builds that
 * bundle, and onCreateView reads it back. If the arguments, the array or its first entry are
 * missing, the default layout is used. The references screen adds a button that opens the bundled
 * licenses page through HolderActivity. Every screen adds a share menu item tied to the view
 * lifecycle.
 */
package com.talderix.hijrahapp.providers.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.CustomIntent

class AboutHijrahApp : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment type is the first entry of the holder's data array
        val type = arguments?.getStringArray(MainActivity.FRAGMENT_DATA)?.getOrNull(0) ?: FRAGMENT_TYPE_DEFAULT
        // Any unrecognised type string ends up in the else branch, just like "default".
        return when {
            type == FRAGMENT_TYPE_PRIVACY -> inflater.inflate(R.layout.about_privasi, container, false)
            type == FRAGMENT_TYPE_REFERENCES -> {
                val root = inflater.inflate(R.layout.about_dapus, container, false)
                // The listener is attached to the freshly inflated root before it is returned,
                // because the view is not yet part of the fragment's hierarchy.
                root.findViewById<Button>(R.id.lisensi).setOnClickListener {
                    // If the fragment is detached when the button is tapped, activity is null and
                    // the tap does nothing.
                    activity?.let { HolderActivity.startWebViewActivity(it, "file:///android_asset/open_source_licenses.html", false, true, null) }
                }
                root
            }
            else -> inflater.inflate(R.layout.about_hijrahapp, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Add menu
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.aboutus, menu)
            }
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returning true consumes the share click, while false leaves other items to other
                // handlers.
                return if (menuItem.itemId == R.id.share) {
                    context?.let { HolderActivity.startActivity(it, CustomIntent::class.java, "custom", arrayOf("", "shareha")) }
                    true
                } else false
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    companion object {
        private const val FRAGMENT_TYPE_DEFAULT = "default"
        private const val FRAGMENT_TYPE_PRIVACY = "privacy"
        private const val FRAGMENT_TYPE_REFERENCES = "references"

        /**
         * Wraps the type in a one-element array so it matches the index-0 read in onCreateView.
         */
        fun newInstance(fragmentType: String): AboutHijrahApp {
            return AboutHijrahApp().apply {
                arguments = Bundle().apply {
                    putStringArray(MainActivity.FRAGMENT_DATA, arrayOf(fragmentType))
                }
            }
        }
    }
}
