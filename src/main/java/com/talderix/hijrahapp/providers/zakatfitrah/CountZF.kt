/*
 * Computes zakat fitrah in rice and rupiah for a household size typed into a field. onCreateView
 * binds the views and attaches two listeners that share jumlahKel and totalZakat: typing a count
 * shows the rice weight, and tapping a price row turns that weight into an estimated cost.
 * onViewCreated fills the price list on a background thread from three Config values, then returns
 * to the main thread to close the progress dialog and attach the adapter. With no connection, the
 * list is hidden and no estimate can be made.
 */
package com.talderix.hijrahapp.providers.zakatfitrah

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.EditText
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.util.Helper

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.concurrent.Executors

import kotlin.collections.Map

class CountZF : Fragment() {
    private lateinit var edtJumlahKel: EditText
    private lateinit var textTotalZakat: TextView
    private lateinit var perkiraanharga: TextView
    private lateinit var daftarharga: TextView
    private lateinit var listHarga: NestedListView
    private var jumlahKel = 0
    /**
     * Holds kilograms after typing and rupiah after a row tap, so its meaning depends on which
     * listener ran last.
     */
    private var totalZakat = 0
    /**
     * Each map's "name" and "price" keys are bound to R.id.nama and R.id.harga by the adapter. The
     * list is filled on the executor thread and read on the main thread only after handler.post.
     */
    private val hargaList: ArrayList<Map<String, String>> = ArrayList()
    private lateinit var pDialog: ProgressDialog
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.activity_count__zf, container, false)
        edtJumlahKel = view.findViewById(R.id.edtJumlahKeluarga)
        textTotalZakat = view.findViewById(R.id.txtTotalZakatF)
        perkiraanharga = view.findViewById(R.id.perkiraanharga)
        daftarharga = view.findViewById(R.id.daftarharga)
        listHarga = view.findViewById(R.id.list)

        edtJumlahKel.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    jumlahKel = s.toString().toInt()
                    // For example, 4 people gives 4 × 3 = 12, which is shown as "12 kg".
                    totalZakat = jumlahKel * TAKARAN
                    textTotalZakat.text = "$totalZakat kg"
                } else {
                    textTotalZakat.text = "0kg"
                    // The estimate comes from the count, so clearing the count also clears the
                    // shown price.
                    perkiraanharga.text = "Rp -"
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // The price is taken from the tapped row's label text rather than from hargaList, so this
        // relies on the "Rp <n>/kg" format built in onViewCreated.
        listHarga.onItemClickListener = OnItemClickListener { _, row: View, _, _ ->
            if (edtJumlahKel.text.isNotEmpty()) {
                jumlahKel = edtJumlahKel.text.toString().toInt()
                // Turn a price label such as "Rp 12.000/kg" into a plain number
                val hargaText = row.findViewById<TextView>(R.id.harga).text.toString()
                    .replace("Rp ", "").replace("/kg", "").replace(".", "").replace("-", "0")
                // A "-" in the label becomes "0", so the estimate is zero. With "Rp 12.000/kg" and
                // 4 people, the total is 12000 × 4 × 3 = 144000.
                val harga = hargaText.toInt()
                totalZakat = harga * jumlahKel * TAKARAN
                perkiraanharga.text = "Rp " + currencyFormat(totalZakat)
            } else {
                // Without a count there is nothing to multiply, so the field shows an error
                // instead.
                edtJumlahKel.error = "Masukkan Jumlah Wajib Zakat"
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Helper.isOnline(requireContext())) {
            // The executor fills the list off the main thread. The handler on the main looper is
            // needed because the dialog and the adapter must be touched on the UI thread.
            val executor = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            pDialog = ProgressDialog(context)
            pDialog.setMessage("Please wait...")
            // The dialog cannot be cancelled, so it stays up until the posted block dismisses it.
            pDialog.setCancelable(false)
            pDialog.show()
            // A view made again for the same fragment lists the three prices once, not again.
            hargaList.clear()
            executor.execute {
                hargaList.add(
                    mapOf(
                        "price" to "Rp ${Config.beras1}/kg",
                        "name" to "Beras Kualitas Bawah I",
                    )
                )
                hargaList.add(
                    mapOf(
                        "price" to "Rp ${Config.beras2}/kg",
                        "name" to "Beras Kualitas Medium I",
                    )
                )
                hargaList.add(
                    mapOf(
                        "price" to "Rp ${Config.beras3}/kg",
                        "name" to "Beras Kualitas Super I",
                    )
                )
                handler.post {
                    // The check avoids dismissing a dialog that is no longer shown.
                    if (pDialog.isShowing) pDialog.dismiss()

                    val adapter = SimpleAdapter(
                        requireContext(),
                        hargaList,
                        R.layout.list_item,
                        arrayOf("name", "price"),
                        intArrayOf(R.id.nama, R.id.harga)
                    )
                    listHarga.adapter = adapter
                }
            }
        } else {
            // Offline, the list is hidden and both labels explain why no estimate appears.
            listHarga.visibility = View.GONE
            perkiraanharga.text = "Rp -"
            daftarharga.text = "Perkiraan harga membutuhkan koneksi internet"
        }
    }

    companion object {
        // Kilograms of rice per person
        private const val TAKARAN = 3
        /**
         * "#,###" groups thousands using the default locale's separator and drops decimals. An
         * amount of 0 is formatted as "0".
         */
        private fun currencyFormat(amount: Int): String {
            val formatter = DecimalFormat("#,###")
            return formatter.format(amount)
        }
    }
}
