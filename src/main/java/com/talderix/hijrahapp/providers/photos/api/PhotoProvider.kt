/*
 * Contract for a source that is asked for items by page number.
 */
package com.talderix.hijrahapp.providers.photos.api

interface PhotoProvider {
    fun requestPhotos(page: Int)
}
