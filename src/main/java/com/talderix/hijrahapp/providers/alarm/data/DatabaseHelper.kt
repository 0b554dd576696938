package com.talderix.hijrahapp.providers.alarm.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.talderix.hijrahapp.providers.alarm.model.Alarm

/**
 * The adzan alarms, one row each. Ids are a plain INTEGER PRIMARY KEY, so after
 * [deleteAllAlarm] they start again at 1 in insertion order.
 */
class DatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, SCHEMA) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_NAME ($COL_ID INTEGER PRIMARY KEY, $COL_TIME INTEGER NOT NULL, " +
                    "$COL_LABEL TEXT, ${DAY_COLUMNS.joinToString(" INTEGER NOT NULL, ")} INTEGER NOT NULL, " +
                    "$COL_IS_ENABLED INTEGER NOT NULL, $COL_OPSI INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Stores the alarm as a new row and returns its id, or -1 on failure. */
    fun addAlarm(alarm: Alarm): Long = writableDatabase.insert(TABLE_NAME, null, toValues(alarm))

    /** Writes the alarm over the row with its id; returns the number of rows changed. */
    fun updateAlarm(alarm: Alarm): Int =
        writableDatabase.update(TABLE_NAME, toValues(alarm), "$COL_ID = ?", arrayOf(alarm.id.toString()))

    /** Deletes the row with the alarm's id; returns the number of rows deleted. */
    fun deleteAlarm(alarm: Alarm): Int =
        writableDatabase.delete(TABLE_NAME, "$COL_ID = ?", arrayOf(alarm.id.toString()))

    /** Deletes every alarm; returns the number of rows deleted. */
    fun deleteAllAlarm(): Int = writableDatabase.delete(TABLE_NAME, null, null)

    /** Every stored alarm, in id order. */
    val alarms: List<Alarm>
        get() = readableDatabase.query(TABLE_NAME, null, null, null, null, null, "$COL_ID ASC").use { c ->
            val list = ArrayList<Alarm>(c.count)
            while (c.moveToNext()) list.add(fromCursor(c))
            list
        }

    private fun toValues(alarm: Alarm) = ContentValues().apply {
        put(COL_TIME, alarm.time)
        put(COL_LABEL, alarm.label)
        // Column i holds day i + 1 (MON = 1 .. SUN = 7).
        DAY_COLUMNS.forEachIndexed { i, column -> put(column, if (alarm.getDay(i + 1)) 1 else 0) }
        put(COL_IS_ENABLED, if (alarm.isEnabled) 1 else 0)
        put(COL_OPSI, alarm.opsi)
    }

    private fun fromCursor(c: Cursor): Alarm {
        val days = DAY_COLUMNS.indices
            .filter { c.getInt(c.getColumnIndexOrThrow(DAY_COLUMNS[it])) == 1 }
            .map { it + 1 }
            .toIntArray()
        return Alarm(
            c.getLong(c.getColumnIndexOrThrow(COL_ID)),
            c.getLong(c.getColumnIndexOrThrow(COL_TIME)),
            c.getString(c.getColumnIndexOrThrow(COL_LABEL)),
            c.getInt(c.getColumnIndexOrThrow(COL_OPSI)),
            *days
        ).apply { isEnabled = c.getInt(c.getColumnIndexOrThrow(COL_IS_ENABLED)) == 1 }
    }

    companion object {
        private const val DATABASE_NAME = "alarms.db"
        private const val SCHEMA = 1
        private const val TABLE_NAME = "alarms"
        private const val COL_ID = "_id"
        private const val COL_TIME = "time"
        private const val COL_LABEL = "label"
        private const val COL_IS_ENABLED = "is_enabled"
        private const val COL_OPSI = "opsi"
        private val DAY_COLUMNS = listOf("mon", "tues", "wed", "thurs", "fri", "sat", "sun")

        @Volatile
        private var instance: DatabaseHelper? = null

        @JvmStatic
        fun getInstance(context: Context): DatabaseHelper =
            instance ?: synchronized(this) {
                instance ?: DatabaseHelper(context).also { instance = it }
            }
    }
}
