/*
 * Holds one read-only SQLite database and reads fatwa titles and explanations from its fatwa
 * table. load must succeed before the queries return data. While no database is open, the list
 * loaders add nothing and fusArti returns a fallback string. Each source-specific loader fixes a
 * Source value and an ordered bab list, and loadFatwaGroups turns every bab into one ListGroup
 * appended to the caller's list. mDB and mPath are set and cleared together, so mPath names the
 * open file or is null.
 */
package com.talderix.hijrahapp.providers.fus

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File
import kotlin.io.use

class FusDB {

    private var mDB: SQLiteDatabase? = null
    private var mPath: String? = null

    /**
     * Clearing the path as well means the next load call opens its file even when the path matches
     * the one used before.
     */
    private fun close() {
        mDB?.close()
        mDB = null
        mPath = null
    }

    // Load database
    fun load(context: Context, path: String): Boolean {
        val file = File(path)

        if (!file.exists()) {
            return false
        }

        // When the path is already open, load keeps the current handle and returns true without
        // reopening it.
        if (path != mPath) {
            try {
                close()

                mDB = SQLiteDatabase.openDatabase(
                    path,
                    null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS or
                            SQLiteDatabase.OPEN_READONLY
                )
                mPath = path

            } catch (e: SQLiteException) {
                e.printStackTrace()
                return false
            }
        }
        return true
    }

    // Read database (Fatwa)
    private fun queryFatwa(source: String, bab: String, babList: MutableList<ListGroup>) {
        // Spaces are removed before matching, so the bab "amar maruf" is compared as "amarmaruf",
        // while the group title keeps the spaces.
        val babSqlWhere = bab.replace(" ", "")

        // The bab value holds no wildcard, so LIKE acts here as an equality test that ignores
        // ASCII case.
        mDB?.rawQuery(
            "SELECT fatwa as WORD FROM fatwa WHERE Source = ? AND bab LIKE ? ORDER BY fatwa ASC",
            arrayOf(source, babSqlWhere)
        )?.use { cursor ->
            val items = ArrayList<ListChild>()

            if (cursor.moveToFirst()) {
                do {
                    val fatwaText = cursor.getString(0)
                    items.add(ListChild(fatwaText))
                } while (cursor.moveToNext())
            }

            // A group is appended for every bab whose query runs, even when it found no rows,
            // which gives a group with no children.
            babList.add(ListGroup("Bab $bab", items))
        }
    }

    fun loadFatwaGroups(
        babList: MutableList<ListGroup>,
        source: String,
        babs: List<String>
    ) {
        for (bab in babs) {
            queryFatwa(source, bab, babList)
        }
    }

    /**
     * Returns the Penjelasan of the first row whose Fatwa equals the given title. With no matching
     * row it returns No explanation available, and with no open database it returns Database
     * error.
     */
    fun fusArti(fatwa: String): String {
        return mDB?.rawQuery(
            "SELECT Penjelasan FROM fatwa WHERE Fatwa = ? LIMIT 1",
            arrayOf(fatwa)
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndexOrThrow("Penjelasan"))
            } else {
                "No explanation available"
            }
        } ?: "Database error"
    }

    // =========================
    // Source-specific loaders
    // =========================

    fun loadUtsaimin(babList: MutableList<ListGroup>) {
        // The order of this list becomes the order of the groups.
        val source = "fatwautsaimin"
        val babs = listOf(
            "akidah",
            "niat thaharah fitrah",
            "adab",
            "amar maruf",
            "aneka",
            "bantahan",
            "berbakti",
            "bidah",
            "cara dakwah",
            "haji",
            "ilmu fatwa",
            "jenazah",
            "wanita",
            "pakaian",
            "pernikahan",
            "sholat",
            "tashwir",
            "taubat",
            "warisan"
        )

        loadFatwaGroups(babList, source, babs)
    }

    fun loadBinbaaz(babList: MutableList<ListGroup>) {
        val source = "fatwabinbaaz"
        val babs = listOf(
            "akidah",
            "niat fitrah thaharah",
            "adab",
            "amar maruf",
            "aneka",
            "bantahan",
            "berbakti",
            "bidah",
            "cara dakwah",
            "ilmu fatwa",
            "jenazah",
            "wanita",
            "muamalat",
            "pakaian",
            "pernikahan",
            "sholat"
        )

        loadFatwaGroups(babList, source, babs)
    }

    fun loadWanita(babList: MutableList<ListGroup>) {
        val source = "wanita"
        val babs = listOf(
            "thaharah",
            "shalat",
            "jenazah",
            "zakat",
            "puasa",
            "haji",
            "nikah"
        )

        loadFatwaGroups(babList, source, babs)
    }

    fun loadAlbani(babList: MutableList<ListGroup>) {
        val source = "fatwaalbani"
        val babs = listOf(
            "adzan",
            "aiman nadzar",
            "air",
            "bejana",
            "haid nifas",
            "haji umrah ziarah",
            "jenazah",
            "hukum masjid",
            "istinja",
            "jihad",
            "jual beli",
            "makanan",
            "mandi",
            "masalah umum",
            "khuf",
            "minuman",
            "muamalah hudud",
            "nikah pendidikan anak",
            "pakaian perhiasan",
            "pembatal wudhu",
            "pengobatan",
            "puasa itikaf",
            "sholat ied",
            "sholat jamaah",
            "sholat jumat",
            "sholat lail",
            "sholat musafir",
            "sholat",
            "sifat sholat",
            "syarat sholat",
            "tayamum",
            "waktu sholat",
            "wudhu",
            "zakat"
        )

        loadFatwaGroups(babList, source, babs)
    }
}
