/*
 * Builds one two-line row per juz from the mark metadata held by the App. On a tap it looks the
 * juz start up again by position and starts the viewer there. Row i corresponds to juz i + 1,
 * since marks are numbered from 1.
 */
package com.talderix.hijrahapp.providers.beatifulquran

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.fragment.app.ListFragment
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.providers.beatifulquran.model.MetaData
import com.talderix.hijrahapp.providers.beatifulquran.model.Paging

/**
 * The 30 juz with the aya each starts at; a tap opens the viewer there, in the paging mode the
 * user chose (pref "paging" + 1, as the sura list does).
 */
class JuzFragment : ListFragment() {
    /**
     * Set in onViewCreated, before any row exists to be tapped, so it is initialised whenever
     * onListItemClick reads it.
     */
    private lateinit var metaData: MetaData

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        metaData = (requireActivity().application as App).metaData
        // Juz numbers run from 1 through getMarkCount, giving one row per mark; the first line
        // reads "Juz n" and the second its starting aya.
        val rows = (1..metaData.getMarkCount(Paging.JUZ)).map { n ->
            val start = metaData.getMarkStart(Paging.JUZ, n)!!
            mapOf("juz" to "Juz $n", "start" to "QS. " + App.getSuraName(start.sura) + ": Ayat " + start.aya)
        }
        listAdapter = SimpleAdapter(
            requireContext(), rows, android.R.layout.simple_list_item_2,
            arrayOf("juz", "start"), intArrayOf(android.R.id.text1, android.R.id.text2)
        )
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // Position 0 is juz 1, matching the order of the rows built in onViewCreated.
        val start = metaData.getMarkStart(Paging.JUZ, position + 1)!!
        val intent = Intent(activity, ViewerActivity::class.java)
        intent.putExtra("PAGING", PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("paging", 0) + 1)
        intent.putExtra("SURA", start.sura)
        intent.putExtra("AYA", start.aya)
        startActivity(intent)
    }
}
