/*
 * Shows a grouped list of study entries read from a JSON feed. The feed's address is the first
 * string of the fragment's arguments. onCreateView starts loadKajian, which parses the feed into
 * babList on a background thread, then wraps it in NgajiKitabAdapter on the main thread. The menu
 * from setupSearchMenu filters through that adapter and expands or collapses groups, so its
 * handlers wait until listAdapter is assigned. The running flag stops posted callbacks from
 * touching the fragment after onDestroy.
 */
package com.talderix.hijrahapp.providers.ngajikitab

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.RelativeLayout
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.util.Helper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class KajianKitab : Fragment() {
    /**
     * Set true when a view is made and false in onDestroy; each posted callback checks it before
     * using the activity, context or views.
     */
    private var running = false
    /**
     * The same list object is refilled by each load and handed to the adapter as is.
     */
    private val babList = ArrayList<ListGroup>()

    private lateinit var myList: ExpandableListView

    private lateinit var progressBarInitial: RelativeLayout

    /**
     * Assigned only on the main thread when a load finishes; the menu handlers check isInitialized
     * before use.
     */
    lateinit var listAdapter: NgajiKitabAdapter
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Takes the address from the first entry of the FRAGMENT_DATA array, or empty when there
        // are no arguments or no array.
        val linkUrl = arguments?.getStringArray(MainActivity.FRAGMENT_DATA)?.get(0) ?: ""
        val root = inflater.inflate(R.layout.kajiankitab, container, false)
        progressBarInitial= root.findViewById(R.id.progressBarHolderKitab)
        myList= root.findViewById(R.id.expandableList)

        running = true
        loadKajian(linkUrl)

        ViewCompat.setNestedScrollingEnabled(myList, true)
        setupSearchMenu()
        return root
    }

    private fun loadKajian(linkKajian: String) {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        progressBarInitial.visibility = View.VISIBLE
        // A view made again for the same fragment loads the feed again, into an empty list.
        babList.clear()

        executor.execute {
            try {
                val response = Helper.getDataFromUrl(linkKajian)
                val root = JSONObject(response)
                val kajianArray = root.getJSONArray("kajian")
                // Every kajian object needs groupTitle and children, and non-TEMATIK ones also
                // subtitle and meetings; a missing key throws into the catch below.
                for (i in 0 until kajianArray.length()) {
                    val kajianData = kajianArray.getJSONObject(i)
                    val childList = ArrayList<ListChild>()
                    val children = kajianData.getJSONArray("children")

                    for (j in 0 until children.length()) {
                        val child = children.getJSONObject(j)
                        // Example: a TEMATIK group with children A and B adds two groups titled A
                        // and B. Both share the same childList, which stays empty because the else
                        // branch never runs for that group, and url is not read.
                        if (kajianData.getString("groupTitle").equals("TEMATIK", ignoreCase = true)) {
                            // Untuk tematik, judul tiap child-nya adalah parent judulnya juga
                            babList.add(ListGroup(child.getString("title"), childList))
                        } else {
                            // Untuk judul selain tematik, masukkan semua ke dalam childList
                            childList.add(ListChild(child.getString("title"), child.getString("url")))
                        }
                    }

                    if (!kajianData.getString("groupTitle").equals("TEMATIK", ignoreCase = true)) {
                        val groupTitle = kajianData.getString("groupTitle")
                        val subTitle = kajianData.getString("subtitle")
                        val meetings = kajianData.getString("meetings")
                        // Example: groupTitle G, subtitle S and meetings M give the three-line
                        // title G\nS\nM, holding every child of the group in feed order.
                        babList.add(ListGroup("$groupTitle\n$subTitle\n$meetings", childList))
                    }
                }
            } catch (e: Exception) {
                // The message shows only while the fragment lives; control then falls through to
                // the adapter step below.
                handler.post { if (running) Helper.noConnection(requireActivity()) }
            }

            handler.post {
                // The adapter is set whenever the fragment is still alive; a feed that failed (the
                // user is told so above) or held nothing gives an empty list.
                if (running) {
                    progressBarInitial.visibility = View.GONE
                    listAdapter = NgajiKitabAdapter(requireContext(), babList)
                    myList.setAdapter(listAdapter)
                }
            }
        }
    }

    private fun setupSearchMenu() {
        val menuHost: MenuHost = requireActivity()

        // Tied to viewLifecycleOwner at RESUMED, so the items show only while the view is resumed
        // and the provider is removed with the view.
        menuHost.addMenuProvider(object : MenuProvider {
            var searchView: SearchView? = null
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Add menu items here
                menu.clear()
                // Inflated into a menu just cleared, so no items added to it earlier stay beside
                // these.
                menuInflater.inflate(R.menu.action_bar_search_example_menu, menu)
                val menuItem = menu.findItem(R.id.app_bar_menu_search)
                searchView = menuItem.actionView as? SearchView
                val expandItem = menu.findItem(R.id.expandall)
                expandItem?.apply {
                    isVisible = true
                    setOnMenuItemClickListener {
                        if (!::listAdapter.isInitialized) return@setOnMenuItemClickListener true
                        // The open or closed state of group index 3 decides the toggle: if it is
                        // open every group collapses, otherwise every group expands.
                        if (myList.isGroupExpanded(3)) {
                            collapseAll()
                        } else {
                            expandAll()
                        }
                        true
                    }
                }

                val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager

                searchView?.apply {
                    queryHint = "cari kajian..."
                    setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

                    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextChange(newText: String): Boolean {
                            if (!::listAdapter.isInitialized) return true
                            // A non-empty query opens every group so matching children are
                            // visible; an empty one closes them all again.
                            listAdapter.filterData(newText)
                            if (newText.isNotEmpty()){
                                expandAll()
                            }else{
                                collapseAll()
                            }
                            return true
                        }

                        override fun onQueryTextSubmit(query: String): Boolean {
                            return true
                        }
                    })
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returns true for any item, so every selection counts as handled here.
                return true
            }

        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }


    /**
     * Requires listAdapter, which is only assigned by loadKajian's main-thread callback; the menu
     * handlers do nothing before that.
     */
    fun expandAll() {
        val count = listAdapter.groupCount
        for (i in 0 until count) {
            myList.expandGroup(i)
        }
    }

    fun collapseAll() {
        // Closes groups 0 to groupCount - 1 of the adapter, one at a time.
        val count = listAdapter.groupCount
        for (i in 0 until count) {
            myList.collapseGroup(i)
        }
    }
    override fun onDestroy() {
        // Cleared before super so that any callback run later skips its UI work.
        running = false
        super.onDestroy()
    }
}
