/*
 * Serializable data class bundling an index list with four String lists, compared by content.
 */
package com.talderix.hijrahapp.providers.murattal.model

import java.io.Serializable

data class MurattalItem(
    val index: List<Int>,
    val listQari: List<String>,
    val listDeskripsi: List<String>,
    val listServer: List<String>,
    val listSurah: List<String>
) : Serializable
