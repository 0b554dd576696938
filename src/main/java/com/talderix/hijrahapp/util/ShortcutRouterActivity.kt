/*
 * Launcher-shortcut entry point that reads the param_key extra, opens the matching screen and
 * always finishes itself. "pagi", "petang" and "shalat" load dzikir data and open
 * DzikirViewerFragment inside HolderActivity with the key as its argument. "quran" loads Quran
 * data and opens ViewerActivity at the saved sura and aya. A missing or unknown key opens nothing.
 */
package com.talderix.hijrahapp.util

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.PreferenceManager

import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.providers.beatifulquran.ViewerActivity
import com.talderix.hijrahapp.providers.dzikir.DzikirViewerFragment

class ShortcutRouterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val paramKey = intent.getStringExtra("param_key")

        if (paramKey != null) {
            // Every known key assigns idx, but only 4 is handled separately, so 1 to 3 all take
            // the dzikir branch.
            var idx = 1
            when (paramKey) {
                "pagi" -> idx = 1
                "petang" -> idx = 2
                "shalat" -> idx = 3
                "quran" -> idx = 4
                else -> {
                    finish()
                    return
                }
            }

            if (idx == 4) {
                val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
                var paging = Config.modequran

                // When Config.modequran is 3, paging is forced to 2. Otherwise the stored "paging"
                // value plus one is used, so the default 0 gives 1.
                paging = if (paging == 3) {
                    2
                } else {
                    prefs.getInt("paging", 0) + 1
                }

                val sura = prefs.getInt("prefSura", 1)
                val aya = prefs.getInt("prefAya", 1)

                // Data is loaded before ViewerActivity starts, and isustmani picks which text set
                // is loaded alongside loadQarti.
                App.getApp().loadQarti()

                if (prefs.getBoolean("isustmani", false)) {
                    App.getApp().loadQUstmani()
                } else {
                    App.getApp().loadQIndopack()
                }

                val intent = Intent(this, ViewerActivity::class.java)
                intent.putExtra("PAGING", paging)
                intent.putExtra("SURA", sura)
                intent.putExtra("AYA", aya)
                startActivity(intent)
                finish()
                return
            } else {
                App.getApp().loadDzikir()
                HolderActivity.startActivity(
                    this,
                    DzikirViewerFragment::class.java,
                    "zikir",
                    arrayOf(intent.getStringExtra("param_key")!!)
                )
            }
        }
        // Reached both for a null key and after the dzikir branch, so the router never remains on
        // the back stack.
        finish()
    }
}
