/*
 * Opens an SQLite file read-only and reads it into a list of JudulDoa groups, each filled with its
 * Doa rows. Call load before getAllJudulDoa; without an open database getAllJudulDoa returns an
 * empty list. mDB and mPath hold the current connection, so loading the same path again reuses it
 * and loading a different path closes the old one first. For each row of judul_doa, a second query
 * fetches the doa rows whose judul_id matches.
 */
package com.talderix.hijrahapp.providers.hisnulmuslim

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import java.io.File

class HisnulDatabase() {
    private var mDB: SQLiteDatabase? = null
    private var mPath: String? = null

    /**
     * Clears both fields so the next load of any path opens the file again.
     */
    private fun close() {
        if (mDB != null) {
            mDB?.close()
        }
        mDB = null
        mPath = null
    }

    fun load(context: Context, path: String): Boolean {
        val dbFile = File(path)
        // A missing file returns false and leaves any open database untouched.
        if (!dbFile.exists()) return false
        if (path != mPath) {
            try {
                // Closing before opening means a failed open leaves mDB and mPath null, so a later
                // load retries.
                close()
                mDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
                mPath = path
                return true
            } catch (ex: SQLiteException) {
                // Open errors are printed and reported as false, not rethrown.
                ex.printStackTrace()
                return false
            }
        }
        // Reached when the same path is already open.
        return true
    }

    fun getAllJudulDoa(): List<JudulDoa> {
        val judulDoaList = mutableListOf<JudulDoa>()
        
        if (mDB != null) {
            val cursorJudul = mDB?.rawQuery("SELECT id, judul FROM judul_doa", null)
            cursorJudul?.let {
                while (it.moveToNext()) {
                    // Columns are read by index in SELECT order: 0 is id, 1 is judul.
                    val id = it.getInt(0)
                    val judul = it.getString(1)
                    
                    // The ?: continue below skips this title entirely if the doa query gives no
                    // cursor.
                    val doaList = mutableListOf<Doa>()
                    // Lewati judul ini jika query doa tidak menghasilkan cursor
                    val cursorDoa = mDB?.rawQuery(
                        "SELECT arab, latin, arti, audio, referensi FROM doa WHERE judul_id = ?",
                        arrayOf(id.toString())
                    ) ?: continue
                    
                    cursorDoa.let { doaCursor ->
                        while (doaCursor.moveToNext()) {
                            // The argument order must match the SELECT column order, because
                            // values are read by index.
                            val doa = Doa(
                                doaCursor.getString(0),  // arab/ayat
                                doaCursor.getString(1),  // latin/transliterasi
                                doaCursor.getString(2),  // arti
                                doaCursor.getString(3),  // audio
                                doaCursor.getString(4)   // referensi/sumber
                            )
                            doaList.add(doa)
                        }
                        doaCursor.close()
                    }
                    
                    // A title with no doa rows is still added, with an empty list.
                    judulDoaList.add(JudulDoa(judul, ArrayList(doaList)))
                }
                // The outer cursor is closed only after all the nested doa queries have finished.
                it.close()
            }
        }
        
        return judulDoaList
    }
}
