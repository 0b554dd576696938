/*
 * Loads every entry of the ebook feed on a background thread and gives each item its own genre.
 * The list goes to PhotosCallback on the main thread. It works like the category client but
 * without filtering: requestPhotos stores the page, parses the full feed, then posts completed
 * through a main-looper Handler.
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

class EbookClient(private val callback: PhotosCallback) : PhotoProvider {

    /**
     * Stays 1, so canLoadMore is true only for a page below 1; for example, page 1 gives 1 < 1,
     * which is false.
     */
    private var totalPages = 1
    private var currentPage = 1

    override fun requestPhotos(page: Int) {
        currentPage = page

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            // Service Ke 1
            val list = ArrayList<PhotoItem>()
            val serviceSatu = Helper.getDataFromUrl("https://library.example/ebook/apiebook")
            // Any JSONException, such as a missing title, ends the loop and is swallowed, so the
            // list keeps the entries parsed before it and failed is not called.
            try {
                val json = JSONObject(serviceSatu)
                val jsonArray = json.getJSONArray("ebook")
                val count = jsonArray.length()
                for (i in 0 until count) {
                    val ebook = jsonArray.getJSONObject(i)
                    // The id is the array index as text, and the image path is joined to a fixed
                    // base URL.
                    list.add(PhotoItem(
                        i.toString(),
                        ebook.getString("genre"),
                        ebook.getString("url"),
                        ebook.getString("title"),
                        "https://library.example/ebook/" + ebook.getString("image")))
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
