/*
 * Lists the fatwa titles of one source as an expandable list grouped by bab, with a search box
 * that filters it. onCreateView asks the App to load the fatwa database. If that succeeds, getData
 * reads the category from the arguments, has FusDB fill the groups and installs a FusListAdapter.
 * The options menu then wires search and an expand/collapse toggle to that same adapter and list.
 * expandAll and collapseAll walk the adapter's group count.
 */
package com.talderix.hijrahapp.providers.fus

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R

class FatwaUlama : Fragment() {

    private lateinit var myList: ExpandableListView
    private lateinit var listAdapter: FusListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fus2, container, false)
        setHasOptionsMenu(true)

        myList = view.findViewById(R.id.expandableList)

        // listAdapter is assigned only inside getData. When loading fails, the list has no adapter
        // and onCreateOptionsMenu adds no search or expand items.
        if (App.app.loadFus()) {
            getData()
        }

        ViewCompat.setNestedScrollingEnabled(myList, true)

        return view
    }

    private fun getData() {
        val app = requireActivity().application as App

        val args = arguments?.getStringArray(MainActivity.FRAGMENT_DATA)
        // Only the first element of the FRAGMENT_DATA array is used, and a missing array gives an
        // empty category.
        val fusKategory = args?.get(0) ?: ""

        val groups: MutableList<ListGroup> = ArrayList()

        // The three named categories each pick their own loader; any other value, including the
        // empty one, loads the Albani groups.
        when (fusKategory) {
            "wanita" -> app.fusDB.loadWanita(groups)
            "utsaimin" -> app.fusDB.loadUtsaimin(groups)
            "binbaaz" -> app.fusDB.loadBinbaaz(groups)
            else -> app.fusDB.loadAlbani(groups)
        }

        listAdapter = FusListAdapter(requireActivity(), groups)
        myList.setAdapter(listAdapter)

        // Marks the tapped child as selected and returns false, so the click counts as unhandled
        // and the list's default child handling still runs.
        myList.setOnChildClickListener { _, v, _, _, _ ->
            v.isSelected = true
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!::listAdapter.isInitialized) return
        inflater.inflate(R.menu.action_bar_search_example_menu, menu)

        val item: MenuItem = menu.findItem(R.id.app_bar_menu_search)
        val searchView = item.actionView as? SearchView
        searchView?.queryHint = "cari fatwa..."

        // Expand / Collapse all
        menu.findItem(R.id.expandall)?.apply {
            isVisible = true
            setOnMenuItemClickListener {
                // The toggle looks only at whether group 5 is expanded: if it is, every group
                // collapses, otherwise every group expands.
                if (myList.isGroupExpanded(5)) collapseAll()
                else expandAll()
                true
            }
        }

        val searchManager =
            requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView?.setSearchableInfo(
            searchManager.getSearchableInfo(requireActivity().componentName)
        )
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                listAdapter.filterData(newText)
                // Filtering happens first. A non-empty query then expands every group so matches
                // are visible, and clearing the query collapses them all.
                if (newText.isNotEmpty()) expandAll() else collapseAll()
                return true
            }

            // Submitting is consumed with no extra work, since the list already follows each
            // change of the text.
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }
        })
    }

    private fun expandAll() {
        // Loops over the groupCount the adapter reports at call time.
        val count = listAdapter.groupCount
        for (i in 0 until count) {
            myList.expandGroup(i)
        }
    }

    private fun collapseAll() {
        val count = listAdapter.groupCount
        for (i in 0 until count) {
            myList.collapseGroup(i)
        }
    }
}
