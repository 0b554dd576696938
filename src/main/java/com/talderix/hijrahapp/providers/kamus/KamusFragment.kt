/*
 * Provides an offline dictionary search: once the app's dictionary loads, a search field in the
 * app bar hands each query to a worker thread that looks it up and fills a list. Every query goes
 * through searchingThread, which builds a fresh KamusAdapter over the shared listResult and a
 * thread that calls kamusDB.cari2 into a private list. Results reach the views only through
 * handler posts, so the list, the loading layer and the no-result panel are changed on the
 * handler's thread. The searching field allows one live search at a time, and queries that arrive
 * while it runs are dropped, not queued.
 */
package com.talderix.hijrahapp.providers.kamus

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.R

class KamusFragment : Fragment() {

    private val listResult = mutableListOf<KamusVariabel>()
    private lateinit var adapter: KamusAdapter
    private lateinit var app: App
    private lateinit var result: ListView
    private lateinit var loading: View
    private lateinit var noresult: LinearLayout
    /**
     * Created with the fragment, so it posts to the looper of the creating thread; the worker uses
     * it for every view change.
     */
    private val handler = Handler()

    /**
     * Null until the first query; the listeners test isAlive on it so that only one search runs at
     * a time.
     */
    private var searching: Thread? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        app = activity?.application as App
        // The options menu is enabled only when the dictionary loads, so otherwise
        // onCreateOptionsMenu is never called and no search field appears.
        if (App.app.loadKamus()) {
            searchingThread("")
            setHasOptionsMenu(true)
        }

        val view = inflater.inflate(R.layout.fus_kamus, container, false)
        result = view.findViewById(android.R.id.list)
        noresult = view.findViewById(R.id.noresult)
        result.divider = null
        loading = view.findViewById(R.id.loadinglayer)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.kamusoffline, menu)

        val searchMenuItem = menu.findItem(R.id.app_bar_menu_search)
        // Expanded at once so the search field is open as soon as the menu shows; both listener
        // callbacks return true, which lets it expand and collapse.
        searchMenuItem.expandActionView()
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                return true
            }
        })

        val searchView = searchMenuItem.actionView as SearchView
        searchView.inputType = android.text.InputType.TYPE_CLASS_TEXT
        searchView.queryHint = "Cari " + "Indonesia/\u0627\u0644\u0639\u0631\u0628\u064a\u0629"
        searchView.requestFocus()
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (searching == null || !searching!!.isAlive)
                    if (query != null) {
                        searchingThread(query)
                        searching?.start()
                    }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Typing starts a search only from three characters on: "ab" does nothing and
                // "abc" searches, while Submit has no such limit.
                if (newText != null && newText.length > 2)
                    if (searching == null || !searching!!.isAlive) {
                        searchingThread(newText)
                        searching?.start()
                    }
                return true
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.voicesearch -> {
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun searchingThread(tofind: String) {
        searching = null
        // The adapter is replaced on every search and is built over listResult, so the clear and
        // addAll below rewrite that list.
        adapter = KamusAdapter(requireContext(), R.layout.kamus_list_item, listResult, tofind)
        searching = Thread {
            handler.post {
                loading.visibility = View.VISIBLE
            }
            // The lookup fills a list of its own; listResult, which the adapter reads, is only
            // replaced on the main thread below.
            val found = mutableListOf<KamusVariabel>()
            app.kamusDB.cari2(tofind, found)
            if (!tofind.equals(tofind, ignoreCase = true)) {
                searching?.start()
                return@Thread
            }
            handler.post {
                adapter.clear()
                adapter.addAll(found)
                result.adapter = adapter
                loading.visibility = View.INVISIBLE
                // Checked after the adapter is attached, so count reflects this search's results,
                // and zero shows the no-result panel.
                noresult.visibility = if (result.count == 0) View.VISIBLE else View.INVISIBLE
            }
        }
    }
}
