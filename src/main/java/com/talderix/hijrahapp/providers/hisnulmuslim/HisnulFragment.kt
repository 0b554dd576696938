/*
 * Shows the chapter titles read from the Hisnul Muslim database in a RecyclerView, and adds an
 * app-bar menu for live search, display options, expand or collapse all, and settings.
 * onCreateView fills daftarBab first and then hands that same list to DoaAdapter, so the load has
 * to come before the adapter is built. The menu listeners act on the adapter directly, and the
 * display choices are saved under the keys hisnulmuslim0 to hisnulmuslim2. Any media player that
 * ChildAdapter owns is shut down whenever the fragment pauses.
 */
package com.talderix.hijrahapp.providers.hisnulmuslim

import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.SettingsFragment

class HisnulFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    lateinit var doaAdapter: DoaAdapter
    private val daftarBab = ArrayList<JudulDoa>()
    /**
     * Lazy, because requireContext() throws before the fragment is attached; the first read
     * happens later, inside a menu listener.
     */
    private val prefs by lazy {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_hisnul, container, false)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        loadDataFromDatabase()

        doaAdapter = DoaAdapter(recyclerView, daftarBab)
        recyclerView.adapter = doaAdapter
        setupOptionsMenu()

        return view
    }

    /**
     * Leaves the list empty when there is no database or when loadHisnul() returns false, so the
     * adapter then shows no rows.
     */
    private fun loadDataFromDatabase() {
        daftarBab.clear()
        val hisnulDB = App.instance.hisnulDB
        if (hisnulDB != null) {
            val app = App.app
            if (!app.loadHisnul()) {
                return
            }
            daftarBab.addAll(hisnulDB.getAllJudulDoa())
        }
    }

    private fun setupOptionsMenu() {
        // Tying the provider to viewLifecycleOwner at RESUMED adds the menu only while the view is
        // resumed and drops it when the view is destroyed, so a recreated view does not stack a
        // second provider.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clear existing menu items first to prevent duplicates
                menu.clear()
                menuInflater.inflate(R.menu.hisnulmuslim_menu, menu)
                val searchItem = menu.findItem(R.id.app_bar_menu_search)
                val opsihm = menu.findItem(R.id.opsihm)
                val expandall = menu.findItem(R.id.expandall)
                val setting = menu.findItem(R.id.setting)
                setting.setOnMenuItemClickListener {
                    HolderActivity.startActivity(
                        requireContext(),
                        SettingsFragment::class.java
                    )
                    true
                }
                opsihm.setOnMenuItemClickListener {
                    // Each option's index is the suffix of its preference key; for example, "Arti"
                    // is index 1 and is read from "hisnulmuslim1", which defaults to true.
                    val options = arrayOf<CharSequence>("Transliterasi", "Arti", "Sumber")
                    val checkedItems = BooleanArray(options.size)
                    for (i in options.indices) {
                        checkedItems[i] = prefs.getBoolean("hisnulmuslim$i", true)
                    }

                    val builder = AlertDialog.Builder(requireContext())
                    // Toggles change only the local array; nothing is written unless Terapkan is
                    // pressed, so dismissing the dialog discards the changes.
                    builder.setMultiChoiceItems(options, checkedItems) { dialog, which, isChecked ->
                        checkedItems[which] = isChecked
                    }.setPositiveButton("Terapkan") { _, _ ->
                        val editor = prefs.edit()
                        for (i in checkedItems.indices) {
                            editor.putBoolean("hisnulmuslim$i", checkedItems[i])
                        }
                        editor.apply()
                        // Every row is rebound once the choices are saved, and the adapter keeps its
                        // full list under any search. apply() updates the in-memory prefs at once,
                        // even though the disk write happens later.
                        doaAdapter.notifyDataSetChanged()
                    }
                    val dialog = builder.create()
                    dialog.show()

                    true
                }
                expandall.setOnMenuItemClickListener {
                    // If every row is expanded, this collapses them all; otherwise it expands them
                    // all. For example, the states [true, false, true] give expand = true.
                    val expand = !isAllExpanded()

                    for (i in 0 until doaAdapter.itemCount) {
                        doaAdapter.setExpanded(i, expand)
                    }
                    doaAdapter.notifyDataSetChanged()
                    true
                }

                val searchView = searchItem.actionView as SearchView
                searchView.queryHint = "cari doa..."
                val searchManager =
                    requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
                searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Returning true consumes the submit, so SearchView does not run its default
                    // search action; filtering already happens on each text change.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return true
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        // A null query is passed on as an empty string.
                        doaAdapter.filterData(newText ?: "")
                        return true
                    }
                })
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Clicks are handled by the listeners set on each item in onCreateMenu; returning
                // false here claims none of them.
                return false
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Returns true for an empty adapter, so with no rows the expand-all action computes expand =
     * false.
     */
    private fun isAllExpanded(): Boolean {
        for (state in doaAdapter.getExpandedStates()) {
            if (!state) return false
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        ChildAdapter.killMediaPlayer()
    }
}
