/*
 * Shows one fatwa entry. The title comes from the fragment arguments and is looked up through the
 * app's FusDB to get its explanation, and both are bound to the layout. Both values stay in fields
 * set in onCreateView, and the share and save menu actions read them later, so those actions
 * depend on the view having been created first. Sharing sends them as plain text through a
 * chooser. Saving stores them in the favorites database under the category fatwaulama.
 */
package com.talderix.hijrahapp.providers.fus

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import java.util.Locale

class Arti : Fragment() {

    private lateinit var fatwa: String
    private lateinit var penjelasan: String
    private var favDb: FavDbAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fus_arti, container, false)
        setHasOptionsMenu(true)

        // When the argument is missing, the title becomes an empty string, which is still passed
        // to fusArti and shown as an empty heading.
        fatwa = arguments?.getString(MainActivity.FRAGMENT_PROVIDER) ?: ""

        val app = activity?.application as App
        val myArti: TextView = view.findViewById(R.id.content)
        val myJudul: TextView = view.findViewById(R.id.judulFatwa)

        // fusArti never returns null. When the lookup fails, penjelasan holds one of its fallback
        // strings, which then gets shown, shared and saved.
        penjelasan = app.fusDB.fusArti(fatwa)
        myArti.text = penjelasan

        // Capitalize the first letter of the title
        val titleText = fatwa.trim()
        // Only the first character changes, and Char.uppercase returns a String, so a letter that
        // uppercases to several characters still fits; for example "  puasa sunnah " is trimmed
        // and shown as "Puasa sunnah".
        myJudul.text = if (titleText.isNotEmpty()) {
            titleText[0].uppercase() + titleText.substring(1)
        } else {
            titleText
        }

        return view
    }

    // AppBar button
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.tafsir_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share -> {
                shareItem()
                true
            }
            R.id.save -> {
                configureFavoritesButton()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Add to Favorite
    private fun configureFavoritesButton() {
        // One adapter for every tap; open() keeps the database it opened first.
        val db = favDb ?: FavDbAdapter(requireActivity()).also { favDb = it }
        db.open()
        // When checkEvent returns true, the entry is added and a success toast shows; any other
        // result adds nothing and shows the duplicate message.
        if (db.checkEvent(fatwa, penjelasan, "fatwaulama")) {
            db.addFavorite(fatwa, penjelasan, "fatwaulama")
            Toast.makeText(
                context,
                getString(R.string.favorite_success),
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                context,
                getString(R.string.favorite_duplicate),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Share
    private fun shareItem() {
        val title = getString(R.string.share_via)
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        // The title is upper-cased with Locale.ROOT, so the subject does not depend on the device
        // language.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, fatwa.uppercase(Locale.ROOT))
        // The text is the title, a blank line, the explanation, then a line reading Via HijrahApp.
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            "$fatwa\n\n$penjelasan\nVia HijrahApp"
        )
        startActivity(Intent.createChooser(sendIntent, title))
    }

}
