/*
 * Opens a dictionary SQLite file read-only and searches its kamus table. load keeps one open
 * handle per path. cari2 then searches the noharokah column if the query looks Arabic and the
 * indonesia column otherwise, shortest entries first, and appends the rows to the caller's list.
 * If load has not succeeded, mDB is null and cari2 adds nothing.
 */
package com.talderix.hijrahapp.providers.kamus

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.talderix.hijrahapp.util.Helper
import java.io.File

class KamusDatabase {

    private var mDB: SQLiteDatabase? = null
    private var mPath: String? = null

    private fun close() {
        mDB?.close()
        mDB = null
        mPath = null
    }

    fun load(
        @Suppress("UNUSED_PARAMETER") context: Context,
        path: String
    ): Boolean {
        // A missing file fails before the current database is touched.
        if (!File(path).exists()) return false

        // Loading the same path again reuses the open handle; a new path closes the old one first,
        // so after a failed open no database is left open.
        if (path != mPath) {
            try {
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
        return true
    }

    fun cari2(
        text: String,
        listResult: MutableList<KamusVariabel>
    ) {
        val isArabicQuery = Helper.isProbablyArabic(text)
        // Arabic queries are stripped of the same marks the noharokah column lacks, so the LIKE
        // can match unmarked text.
        val normalizedQuery = if (isArabicQuery) {
            ArabicNormalizer(text).output
        } else {
            text
        }

        // Ordering by length puts the closest matches first: a query "air" lists "air" before "air
        // mata".
        val orderBy = if (isArabicQuery) {
            "LENGTH(noharokah) ASC"
        } else {
            "LENGTH(indonesia) ASC"
        }

        val selection = if (isArabicQuery) "noharokah LIKE ?" else "indonesia LIKE ?"

        mDB?.let { db ->
            try {
                db.query(
                    "kamus",
                    arrayOf("arab", "indonesia"),
                    selection,
                    arrayOf("%$normalizedQuery%"),
                    null,
                    null,
                    orderBy
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val arabic = cursor.getString(0)
                        val indonesia = cursor.getString(1)

                        listResult.add(
                            KamusVariabel().apply {
                                // Null or blank columns are shown as an en dash so rows never
                                // render empty.
                                this.arabic = if (arabic.isNullOrBlank()) "–" else arabic
                                this.indonesia = if (indonesia.isNullOrBlank()) "–" else indonesia
                                this.isArabic = isArabicQuery
                            }
                        )
                    }
                }
            } catch (e: SQLiteException) {
                e.printStackTrace()
                // After a query error the handle is closed and the path cleared, so the next load
                // of any path opens it again.
                close()
            }
        }
    }

    private class ArabicNormalizer(input: String) {
        /**
         * Each entry is one literal character, so folding the replacements removes every
         * occurrence of all 17 characters, whatever their order.
         */
        val output: String = buildString {
            append(input)
        }.let { s ->
            listOf(
                "\u064B", "\u064C", "\u064D", "\u064E", "\u064F",
                "\u0650", "\u0670", "\u0653", "\u0671", "\uFE7F",
                "\u0651", "\u0626", "\u0624", "\u0625", "\u0623",
                "\u0621", "\u0652"
            ).fold(s) { acc, regex ->
                acc.replace(Regex(regex), "")
            }
        }
    }
}
