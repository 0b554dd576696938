/*
 * Opens a read-only SQLite file and returns the text column of its quran table for a given sura
 * and aya. load must succeed first. get returns an empty string when no database is open, when the
 * row is missing, or when the query fails.
 */
package com.talderix.hijrahapp.providers.beatifulquran.model

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File

class QIndopack {
    private var mDB: SQLiteDatabase? = null
    private var mPath: String? = null

    private fun close() {
        mDB?.close()
        mDB = null
        mPath = null
    }

    /**
     * The same path with an open handle returns true at once. A missing file returns false without
     * closing the current database.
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

    fun get(sura: Int, aya: Int): String {
        if (mDB == null) return ""
        val tableName = "quran"
        val columns = arrayOf("text")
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
            // Unlike the other readers, a query error here leaves the database open.
            ex.printStackTrace()
        }

        return ""
    }
}
