/*
 * Lists themed audio lectures from a fixed JSON address and opens the audio player for the one
 * tapped. loadKajianData fetches the feed and parses it with parseKajian on a background thread.
 * It then builds TematikAdapter on the main thread. The click listener and the search both go
 * through that adapter, which stays null until a non-empty result arrives. The running flag, set
 * in onCreateView and cleared in onDestroy, guards the posted callbacks.
 */
package com.talderix.hijrahapp.providers.ngajikitab

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.ui.AudioPlayerActivity
import com.talderix.hijrahapp.providers.murattal.model.JudulKajian
import com.talderix.hijrahapp.util.Helper
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class KajianTematik : Fragment() {
    private lateinit var mListView: ListView
    private lateinit var progressBarInitial: RelativeLayout
    /**
     * Replaced as a whole on a successful parse; keeps its old content when parsing fails.
     */
    private var mItems: MutableList<JudulKajian> = ArrayList()
    private var running = false
    /**
     * Null until a load yields items; the click listener relies on rows existing only once it is
     * set.
     */
    var myadapter: TematikAdapter? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val root = inflater.inflate(R.layout.listview_audiokajian, container, false)
        mListView = root.findViewById(R.id.listviewaudio)
        progressBarInitial = root.findViewById(R.id.progressBarHolder)
        running = true
        loadKajianData()
        mListView.isFastScrollEnabled = true

        ViewCompat.setNestedScrollingEnabled(mListView, true)
        // Position i is a row of the adapter, which after a search shows only the matching items.
        mListView.setOnItemClickListener { _, _, i, _ ->
            AudioPlayerActivity.startActivity(requireContext(), myadapter!!.getItem(i).linkKajian, myadapter!!.getItem(i).judulKajian)
            // Stores the chosen title and marks playback as an audio lecture in the shared Config.
            Config.JUDULKAJIAN = myadapter!!.getItem(i).judulKajian
            Config.isAudiokajian= true
            mListView.setItemChecked(i, true)
        }
        setupSearchMenu()
        return root
    }

    private fun loadKajianData() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        progressBarInitial.visibility = View.VISIBLE

        executor.execute {
            val response = Helper.getDataFromUrl("https://kajian-data.example/dataaudiokajian/tematik")
            try {
                val jsonObject = JSONObject(response)
                // Needs an audiokajian array; otherwise the exception goes to the catch and mItems
                // is left unchanged.
                val kajianArray = jsonObject.getJSONArray("audiokajian")
                mItems = parseKajian(kajianArray)
            } catch (e: Exception) {
                // Shows the no-connection message only while the fragment lives; the step below
                // still runs.
                handler.post { if (running) Helper.noConnection(requireActivity()) }
            }

            handler.post {
                progressBarInitial.visibility = View.GONE
                // An empty result leaves the list without an adapter, so searches and taps have
                // nothing to act on.
                if (!running || mItems.isEmpty()) return@post

                myadapter = TematikAdapter(requireContext(), mItems)
                mListView.adapter = myadapter
            }
        }
    }

    /**
     * Maps each object's judul and link, in order, to a JudulKajian. A missing key throws, and the
     * caller's catch then skips the whole array.
     */
    private fun parseKajian(kajianArray: JSONArray): MutableList<JudulKajian> {
        val list = ArrayList<JudulKajian>()

        for (i in 0 until kajianArray.length()) {
            val jsonObject = kajianArray.getJSONObject(i)
            val judulKajian = jsonObject.getString("judul")
            val linkKajian = jsonObject.getString("link")
            list.add(JudulKajian(judulKajian, linkKajian))
        }

        return list
    }
    private fun setupSearchMenu() {
        val menuHost: MenuHost = requireActivity()

        // Attached to viewLifecycleOwner at RESUMED, so the search item shows only while the view
        // is resumed and goes away with the view.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Add menu items here
                menuInflater.inflate(R.menu.action_bar_search_example_menu, menu)

                val menuItem = menu.findItem(R.id.app_bar_menu_search)
                val searchView = menuItem.actionView as? SearchView

                searchView?.apply {
                    queryHint = "cari kajian..."

                    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextChange(newText: String?): Boolean {
                            // A null query counts as empty, and typing before the adapter exists
                            // does nothing.
                            myadapter?.filter(newText.orEmpty())
                            return true
                        }

                        override fun onQueryTextSubmit(query: String?): Boolean {
                            return true
                        }
                    })
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returns false, so item selections pass on to other handlers.
                return false
            }

        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    override fun onDestroy() {
        // Cleared before super so that later callbacks skip the no-connection message and the
        // adapter step.
        running = false
        super.onDestroy()
    }
}
