package com.talderix.hijrahapp.providers.photos

import java.io.Serializable
import java.util.Date

/**
 * @param id ID foto
 * @param url URL gambar full
 * @param caption Caption atau deskripsi
 * @param thumbUrl URL thumbnail kecil
 * @param tag Kategori atau tag
 * @param date Tanggal foto
 * @param tipe Tipe foto
 */
data class PhotoItem(
    val id: String? = null,
    val link: String? = null,
    val url: String,
    val caption: String = "",
    val thumbUrl: String? = null,
    val tag: String? = null,
    val date: Date? = null,
    val tipe: Int = 0
) : Serializable
