/*
 * Loads the ebook feed on a background thread and keeps only entries whose genre matches kategori.
 * It then hands the list to PhotosCallback on the main thread. requestPhotos records the page,
 * fetches and parses the whole feed, then posts completed through a main-looper Handler, so the
 * callback runs on the UI thread.
 */
package com.talderix.hijrahapp.providers.photos.api

import android.os.Handler
import android.os.Looper

import com.talderix.hijrahapp.providers.photos.PhotoItem
import com.talderix.hijrahapp.util.Helper

import java.util.ArrayList
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

class EbookCategoryClient(private val callback: PhotosCallback, private val kategori: String) : PhotoProvider {

    /**
     * Stays 0 in this class, so canLoadMore is false for any page of 0 or more; for example, page
     * 1 gives 1 < 0.
     */
    private var totalPages = 0
    private var currentPage = 0

    override fun requestPhotos(page: Int) {
        currentPage = page

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            // Service Ke 1
            val list = ArrayList<PhotoItem>()
            // The whole feed is fetched on every call; page does not pick a slice of it.
            val serviceSatu = Helper.getDataFromUrl("https://library.example/ebook/apiebook")
            // A JSONException ends parsing and is swallowed, so entries matched before it are
            // still delivered and failed is not called.
            try {
                val json = JSONObject(serviceSatu)
                val jsonArray = json.getJSONArray("ebook")
                val count = jsonArray.length()

                for (i in 0 until count) {
                    val ebook = jsonArray.getJSONObject(i)
                    // The match ignores case, so a genre of "Fiqh" matches kategori "fiqh".
                    if (ebook.getString("genre").equals(this.kategori, ignoreCase = true)) {
                        // The id is the index in the full array, not in the filtered list, so ids
                        // can skip numbers.
                        list.add(PhotoItem(
                            i.toString(),
                            this.kategori,
                            ebook.getString("url"),
                            ebook.getString("title"),
                            "https://library.example/ebook/" + ebook.getString("image")))
                    }

                }
            } catch (ignored: JSONException) {
            }

            // Final Done
            handler.post {
                val canLoadMore = currentPage < totalPages
                callback.completed(list, canLoadMore)
            }
        }
    }

}
