/*
 * Searches the Quran translation for the keyword passed in the fragment arguments and lists
 * matching ayahs grouped in an expandable list. A close surah-name match is placed first in the
 * same list, and then cariArti appends the ayah groups. One adapter and the group-click handler
 * both read that list, so group positions and list indexes must stay in step. A toast gives the
 * result count, or the list is hidden and the not-found text is shown.
 */
package com.talderix.hijrahapp.providers.beatifulquran

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.beatifulquran.util.ListGroupQuran
import com.talderix.hijrahapp.providers.beatifulquran.util.SearchSuraName

class SearchQuranFragment : Fragment() {
    private lateinit var myList: ExpandableListView
    private lateinit var notfound: TextView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.qurancari, container, false)
        myList = view.findViewById(R.id.expandableList)
        notfound = view.findViewById(R.id.notfound)
        // requireActivity throws if the fragment is detached.
        val app = requireActivity().application as App
        if (App.app.loadAllData()) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(
                requireActivity().baseContext
            )
            val keyword = arguments?.getString(MainActivity.FRAGMENT_PROVIDER) ?: ""
            var editor = prefs.edit()
            editor.putString(
                "cariquran",
                keyword
            )
            // This writes the same "cariquran" key as the Arabic search, so whichever search ran
            // last is the one stored.
            editor.apply()
            val list = ArrayList<ListGroupQuran>()
            // A close match on a surah name is listed as its own group, without ayahs
            val sura = SearchSuraName.searchSurah(requireContext(), keyword)
                .firstOrNull()
            // Only the first result is checked. A distance of 1 or 2 is accepted, and a distance
            // of 3 is not.
            if (sura != null && sura.distance <= 2) {
                // The group is added before cariArti runs, so it sits at position 0. Its first
                // constructor argument, sura.index, is what the click handler later sends as the
                // SURA extra.
                list.add(ListGroupQuran(sura.index, ArrayList()))
            }
            app.qarti.cariArti(keyword, list)
            val expListAdapter =
                SearchAdapter(requireContext(), list, keyword)
            myList.setAdapter(expListAdapter)
            // Groups without ayahs open the surah directly
            myList.setOnGroupClickListener { parent, v, groupPosition, id ->
                val listQuran = list[groupPosition]
                if (listQuran.ayatList.isEmpty()) {
                    val goQuran =
                        Intent(requireContext(), ViewerActivity::class.java)
                    goQuran.putExtra(
                        "PAGING",
                        Config.QURANPAGING + 1
                    )
                    goQuran.putExtra("SURA", listQuran.name)
                    // The viewer opens at the first ayah of the surah.
                    goQuran.putExtra("AYA", 1)
                    startActivity(goQuran)
                    // Returning true consumes the click, so the list does not try to expand a
                    // group that has no children. Returning false keeps the default expand and
                    // collapse.
                    return@setOnGroupClickListener true
                }
                false
            }
            // A lone surah-name match counts as a result, so it is reported instead of showing
            // not-found; the first group with ayahs is the one expanded.
            if (myList.count > 0) {
                // If list is [surah group, ayah group], index 1 is expanded. If only the surah
                // group exists, indexOfFirst returns -1 and coerceAtLeast makes it 0.
                myList.expandGroup(list.indexOfFirst { it.ayatList.isNotEmpty() }.coerceAtLeast(0))
                Toast.makeText(
                    requireContext(),
                    Config.HASIL_PENCARIAN.toString() + " hasil",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // This branch runs only when list is empty.
                myList.visibility = View.GONE
                notfound.visibility = View.VISIBLE
                Toast.makeText(
                    requireContext(),
                    "Keyword salah/tidak ditemukan",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        return view
    }
}
