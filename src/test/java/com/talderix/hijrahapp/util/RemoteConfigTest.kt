/*
 * Checks that Beranda fetches the remote config at most once a day and stores its values in the
 * default preferences, where Zakat Fitrah reads the rice prices. A beras1 value changed by hand
 * survives a second start on the same day. Moving dayserver back one day makes the next start
 * fetch again and update Config.beras1 too.
 */
package com.talderix.hijrahapp.util

import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.agreePrivacy
import com.talderix.hijrahapp.providers.zakatfitrah.CountZF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import standin.StandInServer

/** The remote config that Beranda fetches once a day (Helper.getDataFromServer), and its values on the screens. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    @Test
    fun berandaFetchesTheConfigOnceADayAndTheRicePricesReachZakatFitrah() {
        StandInServer.start()
        agreePrivacy()
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        AppDriver.startMain()
        // The wait ends once the preference holds the fetched value; the category list comes from
        // the same fetch.
        AppDriver.until("the config") { prefs.getString("beras1", null) == "14500" }
        assertEquals("Semua,Aqidah,Fiqih,Hadits", prefs.getString("ebookcategory", null))

        prefs.edit().putString("beras1", "12000").commit() // as stored by an earlier fetch of today
        AppDriver.startMain()
        // A real sleep plus idling gives any fetch that had started time to finish and overwrite
        // beras1 before the check.
        Thread.sleep(500)
        AppDriver.idleFor(500)
        assertEquals("no second fetch today", "12000", prefs.getString("beras1", null))
        val zakat = AppDriver.holderScreen(AppDriver.startHolder(CountZF::class.java, "zakatfitrah", ""))!!
        val prices = zakat.requireView().findViewById<ListView>(R.id.list)
        AppDriver.until("the rice prices") { prices.adapter != null }
        // The list shows the stored 12000 rather than a fetched price, in the form Rp value/kg.
        assertEquals("Rp 12000/kg", prices.adapter.getView(0, null, prices).findViewById<TextView>(R.id.harga).text.toString())

        // dayserver is given yesterday's date in LocalDate's ISO form, so the next start treats
        // today's fetch as not yet done.
        prefs.edit().putString("dayserver", LocalDate.now().minusDays(1).toString()).commit()
        AppDriver.startMain()
        AppDriver.until("the next day's fetch") { prefs.getString("beras1", null) == "14500" && Config.beras1 == "14500" }
    }
}
