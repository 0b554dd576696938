/*
 * Keeps the bookmarked question objects as one JSON array string in Session and lists them, each
 * with the text of its right answer. QuisFragment uses the companion's contains and toggle during
 * a round, and this activity reads the same array to build its rows and rewrites it on a long
 * press. Each call loads the array fresh, edits it and saves it back whole, so nothing is cached
 * between calls.
 */
package com.talderix.hijrahapp.providers.kuis.activity

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.Constant
import com.talderix.hijrahapp.providers.kuis.fragment.QuisFragment
import com.talderix.hijrahapp.providers.kuis.helper.Session
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The questions the user saved during the quiz, each with its right answer. A long press removes one. */
class BookmarkList : AppCompatActivity() {
    private lateinit var listView: ListView
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kuis_list)
        listView = findViewById(R.id.kuisList)
        emptyText = findViewById(R.id.kuisEmpty)
        // The list position equals the array index, because show builds the rows in array order
        // from the same stored array.
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val all = load()
            all.remove(position)
            save(all)
            Toast.makeText(this, R.string.kuis_bookmark_removed, Toast.LENGTH_SHORT).show()
            show()
            true
        }
        show()
    }

    private fun show() {
        val all = load()
        val rows = (0 until all.length()).map { i ->
            val q = all.getJSONObject(i)
            val right = QuisFragment.rightOption(q)
            // An answer letter outside a to d, for example "e", makes rightOption return -1, so
            // the row shows "-".
            val answer = if (right >= 0) q.optString(Constant.OPTIONS[right]) else "-"
            getString(R.string.kuis_bookmark_row, q.optString(Constant.QUESTION), answer)
        }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        emptyText.setText(R.string.kuis_bookmark_empty)
        // The empty message appears only when there are no rows; otherwise it takes no space.
        emptyText.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private const val KEY = "kuis_bookmarks"

        fun load(): JSONArray = try {
            // If nothing is stored yet, the array is parsed from "[]". If the stored text is
            // unreadable, the catch returns a new empty array.
            JSONArray(Session.getUserData(KEY) ?: "[]")
        } catch (e: JSONException) {
            JSONArray()
        }

        private fun save(all: JSONArray) = Session.setUserData(KEY, all.toString())

        /**
         * Matching is by the "id" string. optString gives an empty string when the key is missing,
         * so two questions without an id count as the same one.
         */
        private fun find(all: JSONArray, question: JSONObject): Int =
            (0 until all.length()).firstOrNull { all.getJSONObject(it).optString("id") == question.optString("id") } ?: -1

        fun contains(question: JSONObject): Boolean = find(load(), question) >= 0

        /** Saves the question, or removes it when it is saved already. */
        fun toggle(question: JSONObject) {
            val all = load()
            val at = find(all, question)
            if (at >= 0) all.remove(at) else all.put(question)
            // The whole array is written back, so a removal shifts the index of every later entry
            // down by one.
            save(all)
        }
    }
}
