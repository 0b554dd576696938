/*
 * Reads per-verse text from a read-only SQLite file whose quran table holds tafsir, transliterasi
 * and arti columns keyed by sura and aya. load must succeed before any getter returns data. Each
 * getter returns an empty string when no database is open, when the row is missing, or when the
 * query fails. The open handle and its path are shared state: a query error closes the database
 * and clears the path, so the next load reopens the same file. cariArti searches every sura and
 * appends the matching verses to the caller's list.
 */
package com.talderix.hijrahapp.providers.beatifulquran.model

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.providers.beatifulquran.util.ListChildQuran
import com.talderix.hijrahapp.providers.beatifulquran.util.ListGroupQuran
import java.io.File

class QArti {
    private var mDB: SQLiteDatabase? = null
    private var mPath: String? = null

    /**
     * Clearing mPath together with mDB makes load treat any later path as new, even the same one.
     */
    private fun close() {
        mDB?.close()
        mDB = null
        mPath = null
    }

    /**
     * A missing file returns false and leaves the current database as it is. An unchanged path
     * reuses the open handle without reopening it. If opening fails, the previous database has
     * already been closed, so no database is open afterwards.
     */
    fun load(context: Context, path: String): Boolean {
        val db_file = File(path)
        if (!db_file.exists()) return false

        if (path != mPath) {
            try {
                close()
                mDB = SQLiteDatabase.openDatabase(
                    path,
                    null,
                    SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
                )
                mPath = path
            } catch (ex: SQLiteException) {
                ex.printStackTrace()
                return false
            }
        }

        return true
    }

    fun getTafsir(sura: Int, aya: Int): String {
        if (mDB == null) return ""
        val tableName = "quran"
        val columns = arrayOf("tafsir")
        val where = "sura=? and aya=?"
        val whereArgs = arrayOf(sura.toString(), aya.toString())

        try {
            // Only the first matching row is read; a sura and aya pair with no row falls through
            // to the empty string below.
            val res = mDB!!.query(tableName, columns, where, whereArgs, null, null, null)
            if (res == null) return ""
            res.use { c ->
                if (c.moveToFirst()) {
                    return c.getString(0) ?: ""
                }
            }
        } catch (ex: SQLiteException) {
            ex.printStackTrace()
            this.close()
        }

        return ""
    }

    fun getTransliterasi(sura: Int, aya: Int): String {
        if (mDB == null) return ""
        val tableName = "quran"
        val columns = arrayOf("transliterasi")
        val where = "sura=? and aya=?"
        val whereArgs = arrayOf(sura.toString(), aya.toString())

        try {
            val res = mDB!!.query(tableName, columns, where, whereArgs, null, null, null)
            if (res == null) return ""
            res.use { c ->
                if (c.moveToFirst()) {
                    return c.getString(0) ?: ""
                }
            }
        } catch (ex: SQLiteException) {
            ex.printStackTrace()
            this.close()
        }

        return ""
    }

    fun getArti(sura: Int, aya: Int): String {
        if (mDB == null) return ""
        val tableName = "quran"
        val columns = arrayOf("arti")
        val where = "sura=? and aya=?"
        val whereArgs = arrayOf(sura.toString(), aya.toString())

        try {
            val res = mDB!!.query(tableName, columns, where, whereArgs, null, null, null)
            if (res == null) return ""
            res.use { c ->
                if (!c.moveToFirst()) return ""
                return c.getString(0) ?: ""
            }
        } catch (ex: SQLiteException) {
            ex.printStackTrace()
            this.close()
        }

        return ""
    }

    /**
     * Results are appended to babList, which is not cleared here. One group is added per sura, in
     * order 1 to 114, and only for suras with at least one match. For example, a term found in two
     * verses of sura 2 and one verse of sura 5 adds two groups and sets the total to 3.
     */
    fun cariArti(cari: String, babList: ArrayList<ListGroupQuran>) {
        val tableName = "quran"
        val columns = arrayOf("arti", "aya")
        val where = "sura=? and arti LIKE ?"
        var totalHasil = 0
        Config.HASIL_PENCARIAN = 0

        for (i in 1..114) {
            // The term is wrapped in % so it matches anywhere inside the arti text.
            val whereArgs = arrayOf("" + i, "%$cari%")
            try {
                val children = ArrayList<ListChildQuran>()
                if (mDB == null) continue
                val res: Cursor = mDB!!.query(tableName, columns, where, whereArgs, null, null, null)
                    ?: continue

                res.use { c ->
                    // a sura without matches is skipped, the search goes on
                    if (!c.moveToFirst()) return@use

                    do {
                        children.add(ListChildQuran(c.getString(0), i, c.getString(1)))
                        totalHasil++
                    } while (c.moveToNext())

                    // This holds the running total over all suras searched so far. It starts at
                    // 0 for each search.
                    Config.HASIL_PENCARIAN = totalHasil

                    babList.add(ListGroupQuran(i, children))
                }
            } catch (ex: SQLiteException) {
                ex.printStackTrace()
                this.close()
                // A query error closes the database and ends the search, but groups already added
                // stay in babList.
                return
            }

        }
    }
}
