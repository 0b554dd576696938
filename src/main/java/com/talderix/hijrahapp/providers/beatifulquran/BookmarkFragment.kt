/*
 * Reloads the list from preferences on every resume and after each removal. It keeps marks in the
 * same order as the adapter rows, so a position picks the same bookmark in the tap and long-press
 * handlers. The companion's private load and save are the only code here that reads or writes the
 * preference. add is the public entry, used by QuranFragment, to put a new bookmark at the front.
 */
package com.talderix.hijrahapp.providers.beatifulquran

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.App

/**
 * The ayas bookmarked in the viewer, newest first. A tap opens the viewer there (pref "paging" + 1,
 * as the sura list does); a long press offers to remove the bookmark. They are kept in the default
 * preferences under "bookmarks" as "sura:aya" entries joined by commas.
 */
class BookmarkFragment : ListFragment() {
    /**
     * Parallel to the adapter rows: index i here is row i of the list.
     */
    private var marks = listOf<Pair<Int, Int>>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setEmptyText("Belum ada bookmark. Ketuk ayat di Alquran lalu pilih Bookmark.")
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val (sura, aya) = marks[position]
            AlertDialog.Builder(requireContext())
                .setMessage("Hapus bookmark QS. " + App.getSuraName(sura) + ": Ayat " + aya + "?")
                .setPositiveButton("Hapus") { _, _ ->
                    save(requireContext(), marks.filterIndexed { i, _ -> i != position })
                    fill()
                }
                .setNegativeButton("Batal", null)
                .show()
            true
        }
    }

    override fun onResume() {
        super.onResume()
        fill()
    }

    private fun fill() {
        marks = load(requireContext())
        listAdapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_list_item_1,
            marks.map { (sura, aya) -> "QS. " + App.getSuraName(sura) + ": Ayat " + aya }
        )
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val (sura, aya) = marks[position]
        val intent = Intent(activity, ViewerActivity::class.java)
        // The stored paging value plus one becomes the viewer's PAGING argument; with nothing
        // stored the viewer gets PAGING 1.
        intent.putExtra("PAGING", PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("paging", 0) + 1)
        intent.putExtra("SURA", sura)
        intent.putExtra("AYA", aya)
        startActivity(intent)
    }

    companion object {
        private const val KEY = "bookmarks"

        /**
         * Example: a stored "2:255,1:1" gives [(2,255), (1,1)] in that order. Pieces without a
         * colon, as when nothing is stored, are dropped rather than parsed.
         */
        private fun load(context: Context): List<Pair<Int, Int>> =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, "")!!
                .split(",").filter { it.contains(":") }
                .map { val (sura, aya) = it.split(":"); sura.toInt() to aya.toInt() }

        private fun save(context: Context, marks: List<Pair<Int, Int>>) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY, marks.joinToString(",") { (sura, aya) -> "$sura:$aya" }).apply()
        }

        /** Puts sura:aya first in the list; false when it was already bookmarked. */
        fun add(context: Context, sura: Int, aya: Int): Boolean {
            val marks = load(context)
            // Duplicates are refused so each sura:aya appears once, and new entries go in front,
            // which gives the newest-first order.
            if (marks.contains(sura to aya)) return false
            save(context, listOf(sura to aya) + marks)
            return true
        }
    }
}
