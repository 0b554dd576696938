/*
 * Shows the messages of one thread whose id arrives as the "threadId" intent extra. onCreate reads
 * the id and calls fetchMessages. That method shows the progress bar, sends a GET with the encoded
 * id on a background executor, parses the JSON reply into ThreadMessage objects and posts a new
 * ThreadAdapter to the RecyclerView on the UI thread. Each failure path goes through showError,
 * which hides both views and shows a toast: a non-200 code, a non-success status or a thrown
 * exception.
 */
package com.talderix.hijrahapp.providers.inbox.threadid

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talderix.hijrahapp.R

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

import kotlin.io.readText

import org.json.JSONObject

class ThreadDetailActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var threadAdapter: ThreadAdapter
    /**
     * Refilled on the executor thread and then handed by reference to the adapter created on the
     * UI thread.
     */
    private val messages = mutableListOf<ThreadMessage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thread_detail)

        recyclerView = findViewById(R.id.recyclerViewThread)
        progressBar = findViewById(R.id.progressBar)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // A missing extra becomes "", so both absent and empty ids skip the request and only show
        // a toast.
        val threadId = intent.getStringExtra("threadId") ?: ""
        if (threadId.isNotEmpty()) {
            fetchMessages(threadId)
        } else {
            Toast.makeText(this, "Thread ID tidak ditemukan", Toast.LENGTH_SHORT).show()
        }
    }

    private fun fetchMessages(threadId: String) {
        // Called from onCreate, so this already runs on the UI thread and the spinner shows before
        // the request starts.
        runOnUiThread {
            progressBar.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // Encoding the id keeps characters such as & or spaces from breaking the query
                // string.
                val url = URL("https://api.example/get_threadid.php?id=${URLEncoder.encode(threadId, "UTF-8")}")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connect()

                // Any status other than 200, including other 2xx codes, is treated as failure
                // without reading the body.
                if (connection.responseCode == 200) {
                    val response = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                        .readText()

                    val json = JSONObject(response)
                    // getString throws if "status" is absent, which lands in the catch below. A
                    // present but different status shows the server's "message" field, or the
                    // default text when that field is missing.
                    if (json.getString("status") == "success") {
                        val data = json.getJSONArray("data")
                        // Clearing first means a repeated fetch replaces earlier messages rather
                        // than appending to them.
                        messages.clear()
                        for (i in 0 until data.length()) {
                            val obj = data.getJSONObject(i)
                            messages.add(
                                ThreadMessage(
                                    messageId = obj.getString("message_id"),
                                    senderName = obj.getString("sender_name"),
                                    senderEmail = obj.getString("sender_email"),
                                    message = obj.getString("message"),
                                    receivedAt = obj.getString("received_at"),
                                    threadId = obj.getString("thread_id")
                                )
                            )
                        }

                        // The adapter is built only after the list is complete, and views may only
                        // be touched on the UI thread.
                        runOnUiThread {
                            threadAdapter = ThreadAdapter(messages)
                            recyclerView.adapter = threadAdapter
                            progressBar.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }
                    } else showError(json.optString("message", "Gagal mengambil data dari server."))
                } else {
                    showError("Gagal mengambil data dari server.")
                }
            } catch (e: Exception) {
                // Catches network, I/O and JSON errors alike, so the user sees one generic
                // message.
                Log.e("ThreadDetailActivity", "Error fetching messages: ${e.message}")
                showError("Terjadi kesalahan saat mengambil data.")
            }
        }
    }

    /**
     * Hides the list as well as the spinner, so a failure leaves an empty screen with the toast.
     */
    private fun showError(message: String) {
        runOnUiThread {
            progressBar.visibility = View.GONE
            recyclerView.visibility = View.GONE
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }
}
