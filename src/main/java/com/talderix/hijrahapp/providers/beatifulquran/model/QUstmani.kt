/*
 * Wraps a read-only SQLite Quran database that load opens and keeps in mDB until a SQLite error or
 * another path closes it. Each query method reads through mDB, so before a successful load they
 * return an empty string, an "x"-filled array, null or an empty list, or leave babList untouched.
 * Lookups by surah and ayah read single columns of ayat_quran, cariArabic groups LIKE matches per
 * surah into the caller's list, and searchArabic runs a full-text MATCH joined back to ayat_quran
 * and ranks the hits. Several methods catch SQLiteException, print it and close the database, so
 * later calls see null until load runs again.
 */
package com.talderix.hijrahapp.providers.beatifulquran.model

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.providers.beatifulquran.util.ListChildQuran
import com.talderix.hijrahapp.providers.beatifulquran.util.ListGroupQuran
import com.talderix.hijrahapp.providers.beatifulquran.util.AyatQuran
import com.talderix.hijrahapp.providers.beatifulquran.util2.models.Index
import com.talderix.hijrahapp.providers.beatifulquran.util2.models.QuranText
import com.talderix.hijrahapp.providers.beatifulquran.util.AyatQuranBuilder
import com.talderix.hijrahapp.providers.beatifulquran.util2.models.builder.QuranTextBuilder
import com.talderix.hijrahapp.util.Helper
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class QUstmani {

    /**
     * mDB and mPath are set together in load and cleared together in close, so a non-null mPath
     * always names the file mDB has open.
     */
    private var mDB: SQLiteDatabase? = null
    private var mPath: String? = null

    private fun close() {
        mDB?.close()
        mDB = null
        mPath = null
    }

    /**
     * Returns false if the file is missing or opening fails; asking again for the already open
     * path returns true without reopening.
     */
    fun load(context: Context, path: String): Boolean {
        if (!File(path).exists()) return false
        if (path != mPath) {
            try {
                // The old handle is closed first, so if openDatabase throws, both fields stay null
                // and the previous database is no longer usable.
                close()
                mDB = SQLiteDatabase.openDatabase(
                    path,
                    null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY
                )
                mPath = path
                return true
            } catch (e: SQLiteException) {
                e.printStackTrace()
                return false
            }
        }
        return true
    }

    /// ambil ustman mushaf
    fun getUstmani(sura: Int, aya: Int): String {
        try {
            val cursor = mDB?.query(
                "ayat_quran", arrayOf("ayat_arabic"), "surah_no=? and ayat_no=?",
                arrayOf(sura.toString(), aya.toString()), null, null, null
            )
            cursor?.moveToFirst()
            val ayat = cursor?.getString(0) ?: ""
            cursor?.close()
            return ayat
        } catch (e: SQLiteException) {
            e.printStackTrace()
            close()
        }
        return ""
    }

    /**
     * Digunakan untuk mencari ayat
     */
    fun cariAyat(nosurah: String, noayah: String, text: String): Array<String> {
        // On a match the result is surah, ayah, ayat_reverse and a fourth element that repeats
        // ayat_reverse only when text also matches at its start. For example, text found only
        // mid-verse gives "x" as the fourth element. When nothing matches or no database is open,
        // all four elements are "x".
        return try {
            mDB?.query(
                "ayat_quran", arrayOf("surah_no", "ayat_no", "ayat_reverse"), "surah_no=? and ayat_no=? and ayat_reverse LIKE ?",
                arrayOf(nosurah, noayah, "%$text%"), null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val surahNo = cursor.getString(0)
                    val ayatNo = cursor.getString(1)
                    val ayatReverse = cursor.getString(2)

                    // Same row filter as the outer query, but the pattern has no leading % so it
                    // only matches when ayat_reverse begins with text.
                    val ayatOther = mDB?.query(
                        "ayat_quran", arrayOf("ayat_reverse"), "surah_no=? and ayat_no=? and ayat_reverse LIKE ?",
                        arrayOf(nosurah, noayah, "$text%"), null, null, null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    } ?: "x"

                    arrayOf(surahNo, ayatNo, ayatReverse, ayatOther)
                } else {
                    arrayOf("x", "x", "x", "x")
                }
            } ?:  arrayOf("x", "x", "x", "x")

        } catch (e: SQLiteException) {
            e.printStackTrace()
            close()

            arrayOf("x", "x", "x", "X")
        }
    }

    /**
     * Digunakan untuk mengambil ayat
     */
    fun getAyatReverse(nosurah: String, noayah: String): String {
        return try {
            // Empty string when the row is missing or no database is open.
            mDB?.query(
                "ayat_quran", arrayOf("ayat_reverse"), "surah_no=? and ayat_no=?",
                arrayOf(nosurah, noayah), null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else ""
            } ?: ""
        }catch (e: SQLiteException) {
            e.printStackTrace()
            close()

            ""
        }
    }


    /**
    Mencari berdasarkan kata yang dicari
     : Param -> cari, babList
     **/
    fun cariArabic(
        cari: String,
        babList: ArrayList<ListGroupQuran>,
    ) {
        // hasil counts matches over all surahs, and the global is reset first so a search with no
        // hits reports 0. For example, 3 hits in surah 2 and 1 in surah 5 add two groups and leave
        // HASIL_PENCARIAN at 4.
        var hasil = 0
        Config.HASIL_PENCARIAN = 0

        try {
            // One query per surah, 1 through 114; babList is appended to, never cleared, and only
            // surahs with at least one hit get a group.
            for (j in 1..114) {

                val arrayListChild = ArrayList<ListChildQuran>()

                mDB?.query(
                    "ayat_quran", arrayOf("ayat_arabic", "ayat_no"), "surah_no=? and ayat_reverse LIKE ?",
                    arrayOf("" + j, "%" + cari + "%"), null, null, null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        arrayListChild.add(ListChildQuran(cursor.getString(0), j, cursor.getString(1)))
                        hasil += 1
                        while (cursor.moveToNext()) {
                            arrayListChild.add(ListChildQuran(cursor.getString(0), j, cursor.getString(1)))
                            hasil += 1
                        }
                        // The running total; it starts at 0 for each search.
                        Config.HASIL_PENCARIAN = hasil
                        babList.add(ListGroupQuran(j, arrayListChild))
                    }
                }
            }
        } catch (e: SQLiteException) {
            // Groups added before the error stay in babList.
            e.printStackTrace()
            close()
        }
    }

    /**
     * Same lookup as getUstmani but for the ayat_muqathaat column.
     */
    fun getMuqhataat(sura: Int, aya: Int): String {
        try {
            val cursor = mDB?.query(
                "ayat_quran", arrayOf("ayat_muqathaat"), "surah_no=? and ayat_no=?",
                arrayOf(sura.toString(), aya.toString()), null, null, null
            )
            cursor?.moveToFirst()
            val ayat = cursor?.getString(0) ?: ""
            cursor?.close()
            return ayat
        } catch (e: SQLiteException) {
            e.printStackTrace()
            close()
        }
        return ""
    }

    /**
     * The isVocal flag picks which mapping column is read; null when the _id has no row or no
     * database is open. SQLite errors are not caught here.
     */
    fun getAyatQuran(id: Int, isVocal: Boolean): AyatQuran? {
        val mappingPosColumnName = if (isVocal) "vocal_mapping_position" else "nonvocal_mapping_position"
        val columns = arrayOf("_id", "surah_no", "ayat_no", "ayat_arabic", "ayat_muqathaat", mappingPosColumnName)
        val where = "_id = ?"
        val whereArgs = arrayOf(id.toString())

        return mDB?.query("ayat_quran", columns, where, whereArgs, null, null, null)?.use { cursor ->
            if (cursor.moveToNext()) readAyatQuranFromCursor(cursor, mappingPosColumnName) else null
        }
    }

    private fun readAyatQuranFromCursor(cursor: Cursor, mappingPosColumnName: String): AyatQuran {
        return AyatQuranBuilder.getInstance().apply {
            id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            surahNo = cursor.getInt(cursor.getColumnIndexOrThrow("surah_no"))
            ayatNo = cursor.getInt(cursor.getColumnIndexOrThrow("ayat_no"))
            ayatArabic = cursor.getString(cursor.getColumnIndexOrThrow("ayat_arabic"))
            ayatMuqathaat = cursor.getString(cursor.getColumnIndexOrThrow("ayat_muqathaat"))
            mappingPositions = getMappingPositions(cursor, mappingPosColumnName)
        }.build()
    }

    private fun getMappingPositions(cursor: Cursor, mappingPosColumnName: String): List<Int> {
        val commaSeparatedIds = cursor.getString(cursor.getColumnIndexOrThrow(mappingPosColumnName))
        // A value such as "3,7,12" becomes [3, 7, 12]; any piece that is not an integer throws
        // NumberFormatException.
        return commaSeparatedIds.split(",").map { it.toInt() }
    }

    @Throws(JSONException::class)
    fun getIndexByTrigramTerm(term: String, isVocal: Boolean): Index? {
        // The isVocal flag picks the index table; the post column is parsed as JSON, and malformed
        // JSON throws JSONException to the caller.
        val tableName = if (isVocal) "vocal_index" else "nonvocal_index"
        val columns = arrayOf("term", "post")
        val where = "term = ?"
        val whereArgs = arrayOf(term)

        return mDB?.query(tableName, columns, where, whereArgs, null, null, null)?.use { cursor ->
            if (cursor.moveToNext()) Index(term, readPost(cursor)) else null
        }
    }

    @Throws(JSONException::class)
    private fun readPost(cursor: Cursor): JSONObject {
        return JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("post")))
    }

    /**
     * Splits on single spaces, drops words of two characters or fewer and prefixes each remaining
     * word with *. For example, "ab cdef ghi" becomes "*cdef *ghi", and input with no long words
     * becomes an empty string.
     */
    private fun normalizeInput(input: String): String {
        val normalized = input
            .split(" ")
            .filter { it.length > 2 }
            .joinToString(separator = "") { "*$it " }
        return normalized.trim()
    }

    fun searchArabic(input: String): List<QuranText> {
        val query = normalizeInput(input)
        // The query goes through the same Helper.reverse that is applied to text_reverse when
        // it is read back.
        val sanitizedInput = Helper.reverse(query)
        val whereArgs = arrayOf(sanitizedInput)

        // MATCH needs quran_text to be a full-text table; docid joins each hit to its ayat_quran
        // row, offsets() gives match positions as a string of integers and matchinfo with 's'
        // gives a blob of per-column subsequence lengths.
        val sql = """
            SELECT
                docid,
                offsets(quran_text) pos,
                text_reverse text,
                ayat_quran.arabic_text_length full_length,
                ayat_quran.short_arabic_text_length short_length,
                matchinfo(quran_text, 's') subsequence
            FROM
                quran_text
            JOIN ayat_quran ON ayat_quran._id = quran_text.docid
            WHERE text_reverse MATCH ?
        """

        val quranTextList = mutableListOf<QuranText>()
        mDB?.rawQuery(sql, whereArgs)?.use { cursor ->
            while (cursor.moveToNext()) {
                quranTextList.add(readQuranTextFromCursor(cursor))
            }
        }

        // Highest score first, with ties in ascending docId order. For example, (score 5, doc 10),
        // (5, 3), (9, 1) come out as doc 1, doc 3, doc 10.
        return quranTextList.sortedWith(compareByDescending<QuranText> { it.score }.thenBy { it.docId })
    }

    private fun readQuranTextFromCursor(cursor: Cursor): QuranText {
        return QuranTextBuilder.getInstance().apply {
            docId = cursor.getInt(cursor.getColumnIndexOrThrow("docid"))
            // The stored text_reverse is passed back through Helper.reverse before it is kept,
            // matching how the query was built.
            text = Helper.reverse(cursor.getString(cursor.getColumnIndexOrThrow("text")))
            pos = cursor.getString(cursor.getColumnIndexOrThrow("pos"))
            fullLength = cursor.getInt(cursor.getColumnIndexOrThrow("full_length"))
            shortLength = cursor.getInt(cursor.getColumnIndexOrThrow("short_length"))
            // The matchinfo blob is stored raw, and QuranText decodes it itself.
            subsequence = cursor.getBlob(cursor.getColumnIndexOrThrow("subsequence"))
        }.build()
    }


}
