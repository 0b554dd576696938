/*
 * Sorts five parallel lists together by qari name, so each position keeps its matching entries
 * across all lists. urutkanBeberapaDaftar zips the lists into ItemMurattal rows, sorts those rows,
 * and then unzips them into a DataTerurut.
 */
package com.talderix.hijrahapp.providers.murattal.model

object PengurutDataMurattal {

    data class ItemMurattal(
        val qari: String,
        val deskripsi: String,
        val server: String,
        val surah: String,
        val index: Int
    )

    data class DataTerurut(
        val index: List<Int>,
        val listQari: List<String>,
        val listDeskripsi: List<String>,
        val listServer: List<String>,
        val listSurah: List<String>
    )

    /**
     * The length of listQari sets the row count. If any other list is shorter, the call throws
     * IndexOutOfBoundsException, and entries beyond that length are dropped.
     */
    fun urutkanBeberapaDaftar(
        listQari: List<String>,
        listDeskripsi: List<String>,
        listServer: List<String>,
        listSurah: List<String>,
        index: List<Int>
    ): DataTerurut {

        val gabunganData = listQari.indices.map { i ->
            ItemMurattal(
                qari = listQari[i],
                deskripsi = listDeskripsi[i],
                server = listServer[i],
                surah = listSurah[i],
                index = index[i]
            )
        }

        // Mengurutkan berdasarkan nama Qari
        val dataTerurut = gabunganData.sortedBy { it.qari }

        /**
         * Rows with equal qari keep their input order because sortedBy is stable. String
         * comparison is case-sensitive, so "Zaid" comes before "abdul".
         */
        return DataTerurut(
            index = dataTerurut.map { it.index },
            listQari = dataTerurut.map { it.qari },
            listDeskripsi = dataTerurut.map { it.deskripsi },
            listServer = dataTerurut.map { it.server },
            listSurah = dataTerurut.map { it.surah }
        )
    }
}
