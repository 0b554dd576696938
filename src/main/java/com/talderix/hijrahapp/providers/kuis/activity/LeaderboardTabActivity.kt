/*
 * Loads the quiz server's ranking for one period at a time and lists it as formatted rank lines.
 * The tab position picks the period. load records the wanted period, clears the list and shows the
 * spinner, then posts the request. The callback checks its own period against the current one, so
 * a late answer for an earlier tab cannot overwrite the list. A failed request or an unreadable
 * body makes the empty text say that loading failed. An empty ranking makes it say that there are
 * no entries.
 */
package com.talderix.hijrahapp.providers.kuis.activity

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.Constant
import com.talderix.hijrahapp.providers.kuis.helper.ApiConfig
import com.google.android.material.tabs.TabLayout
import org.json.JSONException
import org.json.JSONObject

/** The quiz server's ranking, in two tabs: this month and all time. */
class LeaderboardTabActivity : AppCompatActivity() {
    /**
     * The order must match the order in which the tabs are added: tab 0 maps to "month" and tab 1
     * to "all".
     */
    private val periods = arrayOf("month", "all")
    private var period = periods[0]
    private lateinit var listView: ListView
    private lateinit var progress: ProgressBar
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)
        listView = findViewById(R.id.kuisList)
        progress = findViewById(R.id.kuisLoading)
        emptyText = findViewById(R.id.kuisEmpty)
        val tabs = findViewById<TabLayout>(R.id.leaderboardTabs)
        tabs.addTab(tabs.newTab().setText(R.string.kuis_tab_month))
        tabs.addTab(tabs.newTab().setText(R.string.kuis_tab_all))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = load(periods[tab.position])
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The listener is added after the tabs, so the first tab's automatic selection fires no
        // event. This call loads the first period instead.
        load(period)
    }

    private fun load(wanted: String) {
        period = wanted
        progress.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
        listView.adapter = null
        val params = mutableMapOf<String, String?>()
        params[Constant.getLeaderboard] = "1"
        params[Constant.accessKey] = Constant.accessKeyValue
        params[Constant.period] = wanted
        ApiConfig.RequestToVolley({ result, response ->
            // An answer for a tab that is no longer shown is dropped.
            if (wanted != period || isFinishing) return@RequestToVolley
            progress.visibility = View.GONE
            val rows = mutableListOf<String>()
            // failed starts from the request outcome and is also set when the body cannot be
            // parsed.
            var failed = !result
            if (result) {
                try {
                    val json = JSONObject(response)
                    val data = json.getJSONArray(Constant.DATA)
                    for (i in 0 until data.length()) {
                        val row = data.getJSONObject(i)
                        // The rank is the row's position plus one, so the server's order decides
                        // the ranks: the third row shows rank 3.
                        rows.add(getString(R.string.kuis_rank_row, i + 1, row.getString(Constant.name), row.getInt(Constant.score)))
                    }
                } catch (e: JSONException) {
                    failed = true
                }
            }
            listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
            emptyText.setText(if (failed) R.string.kuis_load_failed else R.string.kuis_leaderboard_empty)
            emptyText.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }, params)
    }
}
