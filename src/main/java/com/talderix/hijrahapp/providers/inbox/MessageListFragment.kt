/*
 * Lists the user's message threads in a RecyclerView backed by the threads list. Every onResume
 * re-derives the super-admin flag from the signed-in email, retries pending audio uploads for that
 * role, refreshes the stored email count and reloads the threads. Loading runs on a background
 * executor and hands the result to the main thread. There the list is replaced, and the screen
 * shows either the rows or a message. A tap on a row stores the thread id in Config before opening
 * it.
 */
package com.talderix.hijrahapp.providers.inbox

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.inherit.CollapseControllingFragment
import com.talderix.hijrahapp.providers.inbox.utils.AudioUploader
import com.talderix.hijrahapp.providers.inbox.utils.PendingAudioManager
import com.talderix.hijrahapp.providers.kuis.helper.Session
import com.talderix.hijrahapp.util.Helper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * The signed-in user's support threads. A tap opens the thread in MessageDetailActivity (extra "emails", the
 * thread's messages) with Config.threadIdPesan set for replies; the button starts a new message.
 */
class MessageListFragment : Fragment(), CollapseControllingFragment {
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyText: TextView
    /**
     * Changed only on the main thread, inside the fetchThreads callback; the adapter reads it from
     * there.
     */
    private val threads = mutableListOf<JSONObject>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_message_list, container, false)
        recyclerView = view.findViewById(R.id.recyclerViewMessages)
        progressBar = view.findViewById(R.id.progressBarMessages)
        emptyText = view.findViewById(R.id.emptyMessages)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = ThreadListAdapter()
        view.findViewById<FloatingActionButton>(R.id.fabNewMessage).setOnClickListener { Helper.kirimpesan(requireContext()) }
        return view
    }

    /** The app bar stays put, as on the map: an empty inbox never scrolls it away to show the button. */
    override fun supportsCollapse() = false

    override fun dynamicToolbarElevation() = false

    override fun onResume() {
        super.onResume()
        // Without a signed-in email, the empty string is used for the admin check and for the
        // thread request.
        val email = Session.getUserData("email") ?: ""
        // Recomputed on every resume by looking the email up in the Config.SUPERADMIN JSON array,
        // ignoring case; malformed JSON yields false.
        Config.isSuperAdmin = try {
            val admins = JSONArray(Config.SUPERADMIN)
            (0 until admins.length()).any { admins.optString(it).equals(email, ignoreCase = true) }
        } catch (e: JSONException) {
            false
        }
        if (Config.isSuperAdmin) {
            PendingAudioManager.tryUploadPending(requireActivity(), AudioUploader::uploadAudio)
        }
        // The count is stored in the session as text.
        Helper.fetchEmailCount { count -> Session.setUserData("email_count", count.toString()) }
        fetchThreads(email)
    }

    private fun fetchThreads(email: String) {
        progressBar.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
        val failed = getString(R.string.inbox_load_failed)
        // A new single-thread executor for each fetch keeps the network call off the main thread.
        Executors.newSingleThreadExecutor().execute {
            val loaded = mutableListOf<JSONObject>()
            var error: String? = null
            try {
                val url = URL("https://api.example/get_threads.php?email=${URLEncoder.encode(email, "UTF-8")}")
                val connection = url.openConnection() as HttpURLConnection
                // Any response code other than 200 ends with the generic failure text.
                if (connection.responseCode == 200) {
                    val json = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).readText())
                    // A body whose status is not "success" shows the server's message, or the
                    // generic text if it has none. A missing "status" or "data" key throws and is
                    // caught below.
                    if (json.getString("status") == "success") {
                        val data = json.getJSONArray("data")
                        for (i in 0 until data.length()) loaded.add(data.getJSONObject(i))
                    } else {
                        error = json.optString("message", failed)
                    }
                } else {
                    error = failed
                }
            } catch (e: Exception) {
                Log.e("MessageListFragment", "Error fetching threads: ${e.message}")
                // Any failure, network or JSON, leaves loaded empty and sets the generic text.
                error = failed
            }
            // When the fragment is detached, activity is null and the result is dropped.
            activity?.runOnUiThread {
                // After onDestroyView the view is gone, so the views of the old layout are left
                // untouched.
                if (view == null) return@runOnUiThread
                threads.clear()
                threads.addAll(loaded)
                recyclerView.adapter?.notifyDataSetChanged()
                progressBar.visibility = View.GONE
                // On failure the list is empty, so the error text is what shows. Otherwise the
                // empty-inbox text is set but stays hidden unless there are no threads.
                emptyText.text = error ?: getString(R.string.inbox_empty)
                emptyText.visibility = if (threads.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun openThread(thread: JSONObject) {
        // Stored before the activity starts; a thread without an id stores the empty string.
        Config.threadIdPesan = thread.optString("thread_id")
        val intent = Intent(requireContext(), MessageDetailActivity::class.java)
        // The messages travel as JSON text; a thread without them sends "[]".
        intent.putExtra("emails", thread.optJSONArray("messages")?.toString() ?: "[]")
        startActivity(intent)
    }

    private inner class ThreadListAdapter : RecyclerView.Adapter<ThreadListAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val subject: TextView = view.findViewById(R.id.threadSubject)
            val info: TextView = view.findViewById(R.id.threadInfo)
            val snippet: TextView = view.findViewById(R.id.threadSnippet)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_message_list, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val thread = threads[position]
            // A missing array counts as empty, so last is null and the info and preview lines stay
            // blank. Comparing received_at as text orders correctly because the fixed-width format
            // sorts in time order.
            val messages = thread.optJSONArray("messages") ?: JSONArray()
            // The newest message by received_at ("yyyy-MM-dd HH:mm:ss") gives the date and the preview.
            val last = (0 until messages.length()).map { messages.getJSONObject(it) }.maxByOrNull { it.optString("received_at") }
            // An empty subject shows the placeholder string.
            holder.subject.text = thread.optString("subject").ifEmpty { getString(R.string.inbox_no_subject) }
            holder.info.text = if (last == null) "" else getString(
                R.string.inbox_thread_info, last.optString("sender_name"),
                Helper.formatDateEmailServer(last.optString("received_at")), messages.length()
            )
            holder.snippet.text = last?.optString("message") ?: ""
            // Set on every bind, so a recycled row opens the thread now at its position.
            holder.itemView.setOnClickListener { openThread(thread) }
        }

        override fun getItemCount(): Int = threads.size
    }
}
