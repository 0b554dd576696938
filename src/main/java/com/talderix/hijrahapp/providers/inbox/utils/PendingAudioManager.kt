/*
 * Keeps a queue of audio files waiting for upload, stored as one JSON array string in private
 * SharedPreferences, and replays it through an uploader the caller supplies. enqueue appends an
 * entry holding the path, thread id and time. tryUploadPending reads the whole queue, passes each
 * file that still exists to the uploader and counts the callbacks down. The last callback calls
 * finishPending, which writes back the failures plus anything enqueued in the meantime.
 * scheduleRetry runs one such pass ten seconds later on the main thread.
 */
package com.talderix.hijrahapp.providers.inbox.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object PendingAudioManager {

    private const val PREF_NAME = "pending_audio_pref"
    private const val KEY_PENDING_LIST = "pending_audio_list"

    fun enqueue(context: Context, filePath: String, threadId: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The whole array is read, appended to and rewritten; a missing key starts from an empty
        // array.
        val currentList = JSONArray(prefs.getString(KEY_PENDING_LIST, "[]"))

        val item = JSONObject().apply {
            put("path", filePath)
            put("timestamp", System.currentTimeMillis())
            put("threadId", threadId)
        }

        currentList.put(item)
        prefs.edit().putString(KEY_PENDING_LIST, currentList.toString()).apply()
        Log.d("PendingAudio", "Audio enqueued: $filePath")
    }

    fun tryUploadPending(
        context: Context,
        uploader: (context: Context, path: String, threadId: String, onResult: (String) -> Unit) -> Unit,
        onComplete: (() -> Unit)? = null
    ) {
        // Without an internet-capable network the queue is left untouched, but onComplete still
        // runs so the caller is not left waiting.
        if (!isNetworkAvailable(context)) {
            onComplete?.invoke()
            return
        }

        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val pendingList = JSONArray(prefs.getString(KEY_PENDING_LIST, "[]"))
        val stillPending = mutableListOf<JSONObject>()
        // Each entry decrements this once, either as a missing file or in its upload callback, so
        // whichever decrement reaches zero ends the pass; with three entries and one missing file
        // it goes 3 to 2 at once, and the two callbacks take it to 0.
        val uploadCount = AtomicInteger(pendingList.length())

        if (uploadCount.get() == 0) {
            onComplete?.invoke()
            return
        }

        for (i in 0 until pendingList.length()) {
            val item = pendingList.getJSONObject(i)
            val path = item.getString("path")
            val file = File(path)

            // A missing file is not added to stillPending, so finishPending drops its entry from
            // the queue.
            if (!file.exists()) {
                if (uploadCount.decrementAndGet() == 0) {
                    finishPending(prefs, pendingList, stillPending, onComplete)
                }
                continue
            }

            // Callbacks may arrive on other threads, hence the lock and the atomic counter; any
            // result other than the exact string "success" keeps the entry.
            uploader(context, path, item.optString("threadId")) { result ->
                if (result != "success") {
                    synchronized(stillPending) {
                        stillPending.add(item) // tambahkan ke list yang gagal
                    }
                } else {
                    Log.d("PendingAudio", "Upload sukses: $path")
                }

                if (uploadCount.decrementAndGet() == 0) {
                    finishPending(prefs, pendingList, stillPending, onComplete)
                }
            }
        }
    }

    private fun finishPending(
        prefs: SharedPreferences,
        taken: JSONArray,
        remaining: List<JSONObject>,
        onComplete: (() -> Unit)?
    ) {
        // Rewrites the stored queue with the failed entries and those enqueued while this pass ran.
        val updated = JSONArray()
        remaining.forEach { updated.put(it) }
        // Entries are matched by path against the snapshot: with snapshot A,B, B failing and C
        // enqueued meanwhile, the stored queue becomes B then C.
        val current = JSONArray(prefs.getString(KEY_PENDING_LIST, "[]"))
        for (i in 0 until current.length()) {
            val path = current.getJSONObject(i).getString("path")
            if ((0 until taken.length()).none { taken.getJSONObject(it).getString("path") == path }) updated.put(current.get(i))
        }
        prefs.edit().putString(KEY_PENDING_LIST, updated.toString()).apply()
        Log.d("PendingAudio", "Upload selesai. Sisa gagal: ${remaining.size}")
        onComplete?.invoke()
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Either a missing active network or missing capabilities counts as offline.
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun scheduleRetry(
        context: Context,
        uploader: (context: Context, path: String, threadId: String, onResult: (String) -> Unit) -> Unit
    ) {
        // No onComplete is passed, so this retry reports nothing back.
        Handler(Looper.getMainLooper()).postDelayed({
            tryUploadPending(context, uploader)
        }, 10_000)
    }
}
