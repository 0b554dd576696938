/*
 * Opens an SQLite file read-only and reads the rows of its dzikir table that match one zikir key
 * into parallel lists, in cursor order. load must succeed before getDzikir, which otherwise throws
 * IllegalStateException. Reloading the same path reuses the open handle, while a new path closes
 * the old one first.
 */
package com.talderix.hijrahapp.providers.dzikir

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File

class ZikirDatabase {

    private var mDB: SQLiteDatabase? = null
    private var mPath: String? = null

    private fun close() {
        mDB?.close()
        mDB = null
        mPath = null
    }

    fun load(context: Context, path: String): Boolean {

        // A missing file returns false without touching the current handle, so a database loaded
        // earlier stays loaded.
        if (!File(path).exists())
            return false

        if (path != mPath) {
            try {
                // The old handle is closed before the new open, so a failed open on a new path
                // leaves nothing loaded rather than the old database.
                close()
                mDB = SQLiteDatabase.openDatabase(
                    path,
                    null,
                    SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
                )
                mPath = path
            } catch (e: SQLiteException) {
                e.printStackTrace()
                return false
            }
        }

        return mDB != null
    }

    fun isLoaded(): Boolean = mDB != null

    fun getDzikir(zikir: String): DzikirData {

        if (!isLoaded())
            throw IllegalStateException("Database dzikir belum dimuat")

        val db = mDB!!

        // The six lists grow together, so index i in each one refers to the same row; when no row
        // matches, every list is empty.
        val countList = ArrayList<Int>()
        val label = ArrayList<String>()
        val arabicList = ArrayList<String>()
        val latinList = ArrayList<String>()
        val terjemahList = ArrayList<String>()
        val faedahList = ArrayList<String>()

        db.rawQuery(
            "SELECT count, arabic, latin, terjemah, faedah FROM dzikir WHERE zikir = ?",
            arrayOf(zikir)
        ).use { cursor ->

            while (cursor.moveToNext()) {

                val count = cursor.getInt(0)

                val arabic = cursor.getString(1)
                val latin = cursor.getString(2)
                val terjemah = cursor.getString(3)
                val faedah = cursor.getString(4)

                countList.add(count)
                // The label embeds the count, so a count of 3 gives "Dibaca 3x".
                label.add("Dibaca ${count}x")
                arabicList.add(arabic)
                latinList.add(latin)
                terjemahList.add(terjemah)
                faedahList.add(faedah)
            }
        }

        return DzikirData(
            count = countList,
            dibaca = label,
            arabic = arabicList,
            latin = latinList,
            terjemah = terjemahList,
            faedah = faedahList
        )
    }
}
