/*
 * Shows a multi-choice dialog of four dzikir display toggles, each backed by a default shared
 * preference. Tapping apply or reset writes all four values back in one edit. It then gives the
 * pager a new DzikirPagerAdapter so the visible pages are rebuilt, and copies the fourth toggle
 * into Config.isDzikirMinimal.
 */
package com.talderix.hijrahapp.providers.dzikir

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.providers.tafsir.DepthPageTransformer

internal class DzikirOptionDialog(
    private val context: Context,
    private val pager: ViewPager,
    private val zikir: String,
    private val fragmentManager: FragmentManager
) {

    fun show() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val items: Array<CharSequence> = arrayOf("Transliterasi", "Arti", "Sumber", "Hitungan Dzikir Minimal")
        // Index 3 reads "dzikirminim", which defaults to false. Indexes 0–2 read "dzikiropsi0" to
        // "dzikiropsi2", which default to true.
        val checks = BooleanArray(4) { i ->
            if (i == 3) sharedPref.getBoolean("dzikirminim", false)
            else sharedPref.getBoolean("dzikiropsi$i", true)
        }

        AlertDialog.Builder(context)
            .setTitle("Tampilkan")
            .setMultiChoiceItems(items, checks) { _, which, isChecked -> checks[which] = isChecked }
            .setPositiveButton("Terapkan") { _, _ -> applyPrefs(sharedPref, checks) }
            .setNeutralButton("Reset Default") { _, _ ->
                applyPrefs(sharedPref, booleanArrayOf(true, true, true, false))
                Toast.makeText(context, "Preferensi telah di-reset", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun applyPrefs(sharedPref: SharedPreferences, values: BooleanArray) {
        sharedPref.edit().apply {
            putBoolean("dzikiropsi0", values[0])
            putBoolean("dzikiropsi1", values[1])
            putBoolean("dzikiropsi2", values[2])
            putBoolean("dzikirminim", values[3])
            apply()
        }
        // Rebuild the adapter so the pages pick up the new options, keeping the current page
        val curr = pager.currentItem
        val adapter = DzikirPagerAdapter(fragmentManager, zikir)
        pager.adapter = adapter
        pager.setPageTransformer(true, DepthPageTransformer())
        pager.currentItem = curr
        Config.isDzikirMinimal = values[3]
    }
}
