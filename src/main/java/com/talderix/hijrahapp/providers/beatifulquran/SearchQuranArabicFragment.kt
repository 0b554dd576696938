/*
 * Runs an Arabic-text Quran search for the keyword passed in the fragment arguments and shows the
 * matches as groups in an expandable list. The keyword is saved to preferences and to Config,
 * reversed for the search, and the search fills a list that the adapter then displays. A toast
 * reports either the result count or a not-found message.
 */
package com.talderix.hijrahapp.providers.beatifulquran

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
import com.talderix.hijrahapp.util.Helper

class SearchQuranArabicFragment : Fragment() {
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
        // The cast throws if the fragment is not attached, because a null activity cannot be cast
        // to App.
        val app = activity?.application as App
        // When loading reports false, the inflated layout is returned with no adapter set and no
        // not-found message.
        if (App.app.loadAllData()) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(
                requireActivity().baseContext
            )
            // A missing argument becomes an empty keyword, which is still saved and searched.
            val keyword = arguments?.getString(MainActivity.FRAGMENT_PROVIDER) ?: ""
            var editor = prefs.edit()
            editor.putString(
                "cariquran",
                keyword
            )
            editor.apply()
            val list = ArrayList<ListGroupQuran>()
            // The search receives the reversed keyword and appends its groups to list in place,
            // while the adapter below gets the keyword unreversed.
            app.qUstmani.cariArabic(Helper.reverse(keyword), list)
            Config.TransCribe = keyword
            val expListAdapter = SearchAdapterArabic(app, context, list, keyword)
            myList.setAdapter(expListAdapter)
            // The count is 0 only when the search added no group.
            if (myList.count > 0) {
                myList.expandGroup(0)
                // The number shown comes from Config.HASIL_PENCARIAN, not from the size of list.
                Toast.makeText(
                    requireContext(),
                    Config.HASIL_PENCARIAN.toString() + " hasil",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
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
