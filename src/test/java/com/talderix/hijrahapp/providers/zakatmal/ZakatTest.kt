/*
 * Checks the Zakat Mal screen against the gold price it shows. The tests cover the rupiah value of
 * the grams typed, the refusal when the one-year box is not ticked, and the amount due above and
 * below the nisab. open() reaches an entry through the Waris & Zakat drawer page. hitung() fills
 * the form, taps Hitung and reads the result dialog, which it then closes.
 */
package com.talderix.hijrahapp.providers.zakatmal

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.MaktabahDriver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.net.URL
import java.text.DecimalFormat

@RunWith(RobolectricTestRunner::class)
class ZakatTest {

    @Before
    fun server() = StandInServer.start()

    private fun open(entry: String): HolderActivity {
        val main = AppDriver.startMain()
        AppDriver.openDrawerEntry(main, "Waris & Zakat")
        return MaktabahDriver.openOverviewEntry(AppDriver.shownPage(main)!!, entry)
    }

    /**
     * Formats an amount as the screen does, with no decimals in #,###, so a fraction is rounded
     * half-even.
     */
    private fun rupiah(amount: Double) = "Rp " + DecimalFormat("#,###").format(amount)

    /** Types grams of gold, ticks the one-year box as asked and taps Hitung; the result dialog's texts, or null. */
    private fun hitung(zakat: HolderActivity, gold: String, oneYear: Boolean): Pair<String, String>? {
        zakat.findViewById<EditText>(R.id.emas).setText(gold)
        zakat.findViewById<CheckBox>(R.id.konfirmasi).isChecked = oneYear
        // The dialog that was showing before the tap. If Hitung opens none, getLatestDialog still
        // returns this same object and hitung returns null.
        val shown = ShadowDialog.getLatestDialog()
        zakat.findViewById<Button>(R.id.hitung).performClick()
        AppDriver.idle()
        val dialog = ShadowDialog.getLatestDialog().takeIf { it !== shown } as AlertDialog? ?: return null
        // Dismissed so the next call starts with no open dialog; its views can still be read
        // afterwards.
        dialog.dismiss()
        return dialog.findViewById<TextView>(R.id.totalharta)!!.text.toString() to dialog.findViewById<TextView>(R.id.zakatharta)!!.text.toString()
    }

    @Test
    fun goldAboveTheNisabOwesTwoAndAHalfPercentBelowItNoneAndHitungNeedsTheOneYearBox() {
        // The price per gram is read from the same endpoint the screen shows, so the expected
        // values follow whatever price it gives.
        val gram = JSONObject(URL("https://api.example/hargaemas/gold_price_combined").readText()).getDouble("price_xau_idr_per_gram")
        val zakat = open("Zakat Mal")
        AppDriver.until("the prices") { zakat.findViewById<TextView>(R.id.hargaemas).text.toString() == rupiah(gram) + "/gram" }
        zakat.findViewById<EditText>(R.id.emas).setText("100")
        // emas2 shows grams times the price per gram as soon as the grams are typed, without a tap
        // on Hitung.
        assertEquals(rupiah(gram * 100), zakat.findViewById<EditText>(R.id.emas2).text.toString())

        // With the box unticked, no dialog opens and a toast asks for the one-year confirmation.
        assertEquals(null, hitung(zakat, "100", oneYear = false))
        assertEquals("Harap konfirmasi 'harta telah melewati 1 tahun'", ShadowToast.getTextOfLatestToast())

        val (total, due) = hitung(zakat, "100", oneYear = true)!!
        assertTrue(total, total.contains("Zakat yang wajib dikeluarkan"))
        // 2.5% of the total after toLong() drops the fraction. For example, 100 g at 1000000.7
        // gives 100000070, then 2500001.75, shown as 2500002.
        assertEquals(rupiah((gram * 100).toLong() * 0.025), due)

        // 50 g falls below the nisab here, so the dialog says no zakat is due and shows Rp 0.
        val (belowTotal, belowDue) = hitung(zakat, "50", oneYear = true)!!
        assertTrue(belowTotal, belowTotal.contains("Tidak wajib zakat"))
        assertEquals("Rp 0", belowDue)
    }
}
