/*
 * Reads word-by-word entries for a verse from the quran_word table of a read-only SQLite file.
 * load opens the file once per path. getPerkata then returns one [ar, tr] pair per word. A query
 * error closes the database and clears the path, so the next load reopens it.
 */
package com.talderix.hijrahapp.providers.beatifulquran.model

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File

class QPerkata {
    private var mDB: SQLiteDatabase? = null
    private var mPath: String? = null

    private fun close() {
        mDB?.close()
        mDB = null
        mPath = null
    }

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

    fun getPerkata(sura: Int, aya: Int): Array<Array<String>> {
        if (mDB == null) return emptyArray()
        val tableName = "quran_word"
        val columns = arrayOf("ar", "tr")
        val where = "sura=? and aya=?"
        val whereArgs = arrayOf(sura.toString(), aya.toString())

        try {
            // Rows are ordered by the word column, so the array follows word order within the
            // verse.
            val res = mDB!!.query(tableName, columns, where, whereArgs, null, null, "word")
            if (res == null) return emptyArray()
            res.use { c ->
                val size = c.count
                // The array is sized from the row count before any row is read, so a verse with 4
                // words fills indexes 0 to 3. A verse without rows gives an empty array.
                val words = Array(size) { Array(2) { "" } }
                var i = 0
                // A fresh cursor sits before the first row, so moveToNext alone visits every row.
                while (c.moveToNext()) {
                    words[i][0] = c.getString(0)       // string ar
                    words[i][1] = c.getString(1)       // string tr

                    i++
                }

                return words
            }
        } catch (ex: SQLiteException) {
            ex.printStackTrace()
            this.close()
        }

        return emptyArray()
    }
}
