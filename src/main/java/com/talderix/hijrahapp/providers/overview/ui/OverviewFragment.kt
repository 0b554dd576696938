/*
 * Loads a JSON list of screen entries off the main thread, turns it into Entry objects and shows
 * them in a RecyclerView whose rows open the chosen screen through HolderActivity. onCreateView
 * builds the list and calls load. load fetches the text from a URL or an asset, and parse builds
 * the entries, with screenOf choosing each one's fragment class. The result is then posted to the
 * main thread, where it replaces the entries list that the adapter reads. A null, empty or
 * unparsable answer keeps the old entries and shows the no-connection notice instead.
 */
package com.talderix.hijrahapp.providers.overview.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.photos.ui.PhotosFragment
import com.talderix.hijrahapp.providers.radio.ui.RadioFragment
import com.talderix.hijrahapp.providers.tv.TvFragment
import com.talderix.hijrahapp.providers.videos.ui.VideosFragment
import com.talderix.hijrahapp.providers.web.WebviewFragment
import com.talderix.hijrahapp.providers.wordpress.ui.WordpressFragment
import com.talderix.hijrahapp.util.Helper
import com.talderix.hijrahapp.util.Log
import org.json.JSONArray
import java.util.concurrent.Executors

/**
 * A list of screens read from FRAGMENT_DATA[0]: an asset file name, or a URL whose answer has the
 * same form, a JSON array of entries
 * `{"title": "...", "provider": "radio", "data": ["..."], "image": "...", "fragment": "..."}`.
 * A tap opens the entry's screen with its provider and data. The screen is the class named by
 * "fragment" (a full name, or one starting with "." under the app's package), else the one the
 * provider stands for; an entry with neither is left out.
 */
class OverviewFragment : Fragment() {

    /**
     * One parsed row: screen is the fragment class to open, data the strings handed to it, and
     * image is null when the entry has no thumbnail.
     */
    private class Entry(val title: String, val screen: Class<out Fragment>, val provider: String, val data: Array<String>, val image: String?)

    /**
     * Filled and read only on the main thread: load's posted block replaces it and the adapter
     * binds from it.
     */
    private val entries = ArrayList<Entry>()
    private lateinit var list: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_list_refresh, container, false)
        list = root.findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = EntryAdapter()
        val swipe = root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // A pull starts a new load and hides the spinner at once; the rows change later, when that
        // load posts its result.
        swipe.setOnRefreshListener {
            load()
            swipe.isRefreshing = false
        }
        load()
        return root
    }

    private fun load() {
        // Without a FRAGMENT_DATA array, or with an empty one, nothing is loaded and the list
        // stays empty.
        val source = arguments?.getStringArray(MainActivity.FRAGMENT_DATA)?.getOrNull(0) ?: return
        // Taken here, on the main thread, because the background task may still run after the
        // fragment is detached, when requireContext would throw.
        val context = requireContext().applicationContext
        val handler = Handler(Looper.getMainLooper())
        // Each call makes its own executor, so a refresh during a slow load runs alongside it and
        // whichever result posts last is shown.
        Executors.newSingleThreadExecutor().execute {
            // A source starting with "http" (https included) is fetched over the network; anything
            // else is read as an asset file name.
            val json = if (source.startsWith("http")) Helper.getDataFromUrl(source) else Helper.loadJSONFromAsset(context, source)
            val loaded = parse(json)
            handler.post {
                // A result that arrives after the fragment is detached is dropped, since
                // requireActivity would throw.
                if (!isAdded) return@post
                if (loaded == null) {
                    Helper.noConnection(requireActivity())
                    return@post
                }
                // Clearing and refilling keeps the same list object that the adapter reads, then
                // one notify redraws every row.
                entries.clear()
                entries.addAll(loaded)
                list.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns null for null or empty text and for any exception while parsing, such as text that
     * is not a JSON array or an element that is not an object. An entry whose screen can't be
     * resolved is skipped rather than failing the whole list.
     */
    private fun parse(json: String?): List<Entry>? {
        if (json.isNullOrEmpty()) return null
        return try {
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { i ->
                val item = array.getJSONObject(i)
                // optString gives "" for a missing key, so an entry without a provider is kept
                // only if "fragment" names a class.
                val provider = item.optString("provider")
                val screen = screenOf(item.optString("fragment"), provider) ?: return@mapNotNull null
                val data = item.optJSONArray("data")
                // A missing "data" array gives an empty Array, so data!! runs only when the length
                // is above 0. An empty or absent "image" becomes null, which hides the thumbnail.
                Entry(
                    item.optString("title"), screen, provider,
                    Array(data?.length() ?: 0) { data!!.optString(it) },
                    item.optString("image").ifEmpty { null }
                )
            }
        } catch (e: Exception) {
            Log.printStackTrace(e)
            null
        }
    }

    /**
     * Class.forName returns Class<*>; the cast to Class<out Fragment> can't be checked at run time
     * because of generic erasure.
     */
    @Suppress("UNCHECKED_CAST")
    private fun screenOf(fragment: String, provider: String): Class<out Fragment>? {
        if (fragment.isNotEmpty()) {
            // A non-empty "fragment" wins over the provider. For example
            // ".providers.radio.ui.RadioFragment" becomes
            // "com.talderix.hijrahapp.providers.radio.ui.RadioFragment", and a name not found
            // drops the entry even if its provider is known.
            val name = if (fragment.startsWith(".")) "com.talderix.hijrahapp$fragment" else fragment
            return try {
                Class.forName(name) as Class<out Fragment>
            } catch (e: ClassNotFoundException) {
                Log.printStackTrace(e)
                null
            }
        }
        // Several providers share one screen, which reads the provider it is given to pick its own
        // behaviour; "overview" opens a nested list of the same kind.
        return when (provider) {
            "stream" -> TvFragment::class.java
            "radio" -> RadioFragment::class.java
            "wordpress" -> WordpressFragment::class.java
            "youtube", "youtube2" -> VideosFragment::class.java
            "webview" -> WebviewFragment::class.java
            "ebook", "wallpaper", "wordpress_images", "shorts" -> PhotosFragment::class.java
            "overview" -> OverviewFragment::class.java
            else -> null
        }
    }

    private inner class EntryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The holder keeps no fields, so each bind looks its views up again.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.listview_row, parent, false)) {}

        override fun getItemCount(): Int = entries.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val entry = entries[position]
            holder.itemView.findViewById<TextView>(R.id.title).text = entry.title
            // Entries carry no date, so the date view of the shared row layout is always hidden.
            holder.itemView.findViewById<TextView>(R.id.date).visibility = View.GONE
            val image = holder.itemView.findViewById<ImageView>(R.id.thumbImage)
            // Visibility is set on every bind because rows are recycled: a row that showed an
            // image and is reused for an entry without one must hide it.
            image.visibility = if (entry.image == null) View.GONE else View.VISIBLE
            if (entry.image != null) Picasso.get().load(entry.image).placeholder(R.drawable.placeholder).into(image)
            // The listener captures this entry, so a tap opens the row's own screen even after the
            // list is reloaded.
            holder.itemView.setOnClickListener {
                HolderActivity.startActivity(requireActivity(), entry.screen, entry.provider, entry.data)
            }
        }
    }
}
