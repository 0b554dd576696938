/*
 * Checks the Zakat Fitrah calculator: the kilos for a household size, the estimate from a tapped
 * row of the rice price list, the list after its view is rebuilt, and the note shown without a
 * network. The first test stores the prices as beras1 to beras3 and goes through Beranda's drawer.
 * The other two tests open CountZF directly in a HolderActivity.
 */
package com.talderix.hijrahapp.providers.zakatfitrah

import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.MaktabahDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.DecimalFormat

@RunWith(RobolectricTestRunner::class)
class ZakatFitrahTest {

    @Test
    fun zakatFitrahIsThreeKilosOfRicePerPersonAtTheChosenPrice() {
        // Three prices are stored before MainActivity starts, and the list is expected to show one
        // row for each.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("beras1", "14500").putString("beras2", "16000").putString("beras3", "18500").commit()
        val main = AppDriver.startMain()
        AppDriver.openDrawerEntry(main, "Waris & Zakat")
        val fitrah = MaktabahDriver.openOverviewEntry(AppDriver.shownPage(main)!!, "Zakat Fitrah")
        fitrah.findViewById<EditText>(R.id.edtJumlahKeluarga).setText("4")
        // 3 kg for each person: 4 people give 12 kg.
        assertEquals("12 kg", fitrah.findViewById<TextView>(R.id.txtTotalZakatF).text.toString())
        val prices = fitrah.findViewById<ListView>(R.id.list)
        AppDriver.until("the rice prices") { prices.childCount == 3 }
        val row = prices.getChildAt(1)
        // Keeps only the digits of the row's price text; for example, "Rp 12000/kg" gives 12000.
        val price = row.findViewById<TextView>(R.id.harga).text.toString().replace("[^0-9]".toRegex(), "").toInt()
        prices.performItemClick(row, 1, 1)
        // The estimate is price times 4 people times 3 kg, grouped by thousands with #,###. At
        // 16000, for example, that is 192000.
        assertEquals("Rp " + DecimalFormat("#,###").format(price * 4 * 3), fitrah.findViewById<TextView>(R.id.perkiraanharga).text.toString())
        assertTrue(price > 0)
    }

    @Test
    fun aRemadeViewListsEachPriceOnce() {
        val fitrah = AppDriver.startHolder(CountZF::class.java, "zakatfitrah", "")
        // remakeView rebuilds the view and returns the adapter. A count of 3 means the three
        // prices were not added again on top of the first three.
        assertEquals(3, MaktabahDriver.remakeView(fitrah) { fitrah.findViewById<ListView>(R.id.list).adapter }.count)
    }

    @Test
    fun offlineThePriceListGivesWayToANote() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // No active network info makes the screen take the device as offline, so the list is
        // hidden and the note replaces the price heading.
        shadowOf(cm).setActiveNetworkInfo(null)
        val fitrah = AppDriver.startHolder(CountZF::class.java, "zakatfitrah", "")
        assertEquals(View.GONE, fitrah.findViewById<View>(R.id.list).visibility)
        assertEquals("Perkiraan harga membutuhkan koneksi internet", fitrah.findViewById<TextView>(R.id.daftarharga).text.toString())
    }
}
