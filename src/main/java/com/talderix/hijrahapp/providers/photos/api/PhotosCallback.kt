/*
 * Receives a loaded item list with a flag for more pages, or a failure signal.
 */
package com.talderix.hijrahapp.providers.photos.api

import com.talderix.hijrahapp.providers.photos.PhotoItem

import java.util.ArrayList

interface PhotosCallback {
    fun completed(photos: ArrayList<PhotoItem>, canLoadMore: Boolean)
    fun failed()
}
