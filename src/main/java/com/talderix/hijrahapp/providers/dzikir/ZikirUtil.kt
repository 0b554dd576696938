/*
 * Turns a requested zikir name into a database key and reads that key's rows from the app-wide
 * zikir database. It can also return a copy with one count set to 10 and the labels rebuilt.
 */
package com.talderix.hijrahapp.providers.dzikir

import android.content.Context
import com.talderix.hijrahapp.App

object ZikirUtil {

    /**
     * NORMALISASI Zikir
     * Selain pagi, petang dan tidur dianggap shalat
     */
    fun normalizeZikir(zikir: String): String {

        // Matching ignores case and the key comes back lowercased, so "Pagi" gives "pagi" and
        // "Maghrib" gives "shalat".
        return when (zikir.lowercase()) {
            "pagi", "petang", "tidur" -> zikir.lowercase()
            else -> "shalat"
        }
    }

    /**
     * BACA DATA DZIKIR DARI DATABASE
     *
     * DATABASE HARUS SUDAH TERINISIALISASI
     */
    fun getDzikirFromDatabase(
        context: Context,
        zikir: String
    ): DzikirData {

        val key = normalizeZikir(zikir)

        return App.getInstance()
            .zikirDB
            .getDzikir(key)
    }

    /**
     * MODE HEMAT:
     * Ubah hitungan satu ayat dzikir pagi/petang menjadi 10x
     */

    fun applyMinimalCount(
        data: DzikirData,
        zikir: String,
        minimal: Boolean
    ): DzikirData {

        if (!minimal) return data
        val countList = data.count.toMutableList()

        when (zikir.lowercase()) {

            "pagi" -> {
                // Index 16 is the 17th row, so the size check stops an out-of-range write when
                // fewer rows were read.
                if (countList.size >= 17) countList[16] = 10
            }

            "petang" -> {
                if (countList.size >= 16) countList[15] = 10
            }
        }

        // The labels are rebuilt from the counts so they still agree after the change.
        val updatedLabel = countList.map { count ->
            "Dibaca ${count}x"
        }

        return DzikirData(
            count = countList,
            dibaca = updatedLabel,
            arabic = data.arabic,
            latin = data.latin,
            terjemah = data.terjemah,
            faedah = data.faedah
        )
    }
}
