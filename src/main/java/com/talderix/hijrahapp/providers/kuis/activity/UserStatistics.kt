package com.talderix.hijrahapp.providers.kuis.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.helper.Session

/** The user's quiz totals on this device: rounds played, right and wrong answers, best score. */
class UserStatistics : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kuis_text)
        val played = read(PLAYED)
        val right = read(RIGHT)
        val wrong = read(WRONG)
        val accuracy = if (right + wrong > 0) right * 100 / (right + wrong) else 0
        findViewById<TextView>(R.id.kuisText).text =
            getString(R.string.kuis_statistics, played, right, wrong, read(BEST), accuracy)
    }

    companion object {
        private const val PLAYED = "kuis_played"
        private const val RIGHT = "kuis_right"
        private const val WRONG = "kuis_wrong"
        private const val BEST = "kuis_best"

        private fun read(key: String): Int = Session.getUserData(key)?.toIntOrNull() ?: 0

        /** Adds one finished round of [total] questions with [score] right answers. */
        fun record(score: Int, total: Int) {
            Session.setUserData(PLAYED, (read(PLAYED) + 1).toString())
            Session.setUserData(RIGHT, (read(RIGHT) + score).toString())
            Session.setUserData(WRONG, (read(WRONG) + total - score).toString())
            Session.setUserData(BEST, maxOf(read(BEST), score).toString())
        }
    }
}
