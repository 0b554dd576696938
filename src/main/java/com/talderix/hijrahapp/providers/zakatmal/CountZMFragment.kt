/*
 * Collects asset amounts, gold and silver grams and debt from a form, and turns them into one net
 * figure through the ViewModel. It then shows a dialog saying whether that figure reaches the
 * nisab and how much zakat is due. onCreateView binds the views and the ViewModel. onViewCreated
 * starts the price load and attaches the observers and the gram-to-rupiah watchers. The button
 * handler stores the net figure in totalBersih, which showDialogForm reads, so the dialog always
 * follows a fresh computation. Until prices arrive, every conversion and the nisab count them as
 * 0.
 */
package com.talderix.hijrahapp.providers.zakatmal

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.talderix.hijrahapp.R

import java.text.DecimalFormat

class CountZMFragment : Fragment() {

    private lateinit var viewModel: CountZMViewModel

    private lateinit var emas: EditText
    private lateinit var emasRupiah: EditText
    private lateinit var perak: EditText
    private lateinit var perakRupiah: EditText
    private lateinit var uangTunai: EditText
    private lateinit var surat: EditText
    private lateinit var properti: EditText
    private lateinit var stockBarang: EditText
    private lateinit var piutang: EditText
    private lateinit var lainnya: EditText
    private lateinit var hutang: EditText
    private lateinit var konfirmasi: CheckBox
    private lateinit var hEmas: TextView
    private lateinit var hPerak: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var nisabOptionGroup: RadioGroup

    /**
     * Net assets after debt, written by onHitungClicked just before showDialogForm reads it, so
     * the dialog only ever sees a positive value.
     */
    private var totalBersih: Long = 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_count__zm, container, false)

        // The Android factory is needed because CountZMViewModel takes an Application. The owner
        // is this fragment, so the ViewModel and its fetched prices last as long as the fragment,
        // not the activity.
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        viewModel = ViewModelProvider(this, factory).get(CountZMViewModel::class.java)

        emas = view.findViewById(R.id.emas)
        // Only written by the gold watcher for display; the calculation reads the gram field, not
        // this one.
        emasRupiah = view.findViewById(R.id.emas2)
        perak = view.findViewById(R.id.perak)
        perakRupiah = view.findViewById(R.id.perak2)
        uangTunai = view.findViewById(R.id.uangtunai)
        surat = view.findViewById(R.id.surat)
        properti = view.findViewById(R.id.properti)
        stockBarang = view.findViewById(R.id.stockbarang)
        piutang = view.findViewById(R.id.piutang)
        lainnya = view.findViewById(R.id.lainnya)
        hutang = view.findViewById(R.id.hutang)
        konfirmasi = view.findViewById(R.id.konfirmasi)
        hEmas = view.findViewById(R.id.hargaemas)
        hPerak = view.findViewById(R.id.hargaperak)
        progressBar = view.findViewById(R.id.progressBar)
        nisabOptionGroup = view.findViewById(R.id.nisabOptionGroup)

        view.findViewById<Button>(R.id.hitung).setOnClickListener { onHitungClicked() }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observe harga emas & perak dari repository
        viewModel.loadHargaEmasPerak()
        // currencyFormat drops the fraction, so a price of 1234567.8 shows as "Rp 1,234,568/gram",
        // with the grouping sign taken from the device locale.
        viewModel.hargaEmasPerGram.observe(viewLifecycleOwner) {
            hEmas.text = "Rp ${currencyFormat(it)}/gram"
        }
        viewModel.hargaPerakPerGram.observe(viewLifecycleOwner) {
            hPerak.text = "Rp ${currencyFormat(it)}/gram"
        }
        viewModel.loading.observe(viewLifecycleOwner) {
            progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }

        // Listener konversi emas
        emas.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any text that is not a number is ignored and leaves emasRupiah as it was; before
                // prices load the price counts as 0.
                val gram = s.toString().toDoubleOrNull() ?: return
                // For example, 10 grams at a price of 1,000,000 shows "Rp 10,000,000". Writing to
                // a different EditText does not trigger this watcher again.
                emasRupiah.setText("Rp ${currencyFormat(gram * (viewModel.hargaEmasPerGram.value ?: 0.0))}")
            }
        })

        // Listener konversi perak
        perak.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val gram = s.toString().toDoubleOrNull() ?: return
                // Same conversion as for gold, using the silver price per gram.
                perakRupiah.setText("Rp ${currencyFormat(gram * (viewModel.hargaPerakPerGram.value ?: 0.0))}")
            }
        })
    }

    /**
     * The steps run in order: the one-year confirmation gate, then the sum of all assets, then the
     * debt subtraction. Only a positive result opens the dialog.
     */
    private fun onHitungClicked() {
        if (!konfirmasi.isChecked) {
            showToast("Harap konfirmasi 'harta telah melewati 1 tahun'")
            return
        }

        val totalAssets = viewModel.hitungTotalAssets(
            uangTunai = parseLong(uangTunai),
            surat = parseLong(surat),
            properti = parseLong(properti),
            stockBarang = parseLong(stockBarang),
            piutang = parseLong(piutang),
            lainnya = parseLong(lainnya),
            emasGram = parseDouble(emas),
            perakGram = parseDouble(perak)
        )

        // Debt goes through the same digit-stripping parse as the rupiah fields, so an empty field
        // counts as 0.
        totalBersih = viewModel.hitungTotalBersih(totalAssets, parseLong(hutang))

        // A net total of exactly 0 also gets this message.
        if (totalBersih > 0) showDialogForm()
        else showToast("Total harta kurang dari 0 setelah dikurangi hutang")
    }

    private fun showDialogForm() {
        val builder = AlertDialog.Builder(requireContext())
        val view = layoutInflater.inflate(R.layout.hitungzakatmal, null)
        builder.setView(view)

        val totalHartaTv = view.findViewById<TextView>(R.id.totalharta)
        val zakatHartaTv = view.findViewById<TextView>(R.id.zakatharta)
        val nisabTv = view.findViewById<TextView>(R.id.nisab)

        // Any checked option other than rbNisabEmas, including none at all, selects the silver
        // nisab.
        val isEmas = nisabOptionGroup.checkedRadioButtonId == R.id.rbNisabEmas
        val nisab = viewModel.hitungNisab(isEmas)

        // For example, a gold price of 1,000,000 gives a nisab of 85,000,000. A net of 100,000,000
        // passes it and owes 2,500,000, while a net of 50,000,000 shows "Rp 0".
        if (totalBersih >= nisab) {
            totalHartaTv.text = "Jumlah harta yang dimiliki:\nRp ${currencyFormatLong(totalBersih)}.\n Zakat yang wajib dikeluarkan:"
            zakatHartaTv.text = "Rp ${currencyFormat(viewModel.hitungZakat(totalBersih))}"
        } else {
            totalHartaTv.text = "Jumlah harta yang dimiliki Rp ${currencyFormatLong(totalBersih)}.\n Tidak wajib zakat."
            zakatHartaTv.text = "Rp 0"
        }

        nisabTv.text = if (isEmas) "Nisab Zakat Maal Emas Rp. ${currencyFormat(nisab)}"
        else "Nisab Zakat Maal Perak Rp. ${currencyFormat(nisab)}"

        builder.show()
    }

    /**
     * Every non-digit is removed, so "Rp 1.500.000" becomes 1500000 and "-500" becomes 500. An
     * empty field, or a digit string too long for a Long, gives 0.
     */
    private fun parseLong(editText: EditText) = editText.text.toString().replace("[^0-9]".toRegex(), "").toLongOrNull() ?: 0L
    /**
     * No stripping is done here, so any text that is not a plain decimal number, such as "1,5",
     * counts as 0 grams.
     */
    private fun parseDouble(editText: EditText) = editText.text.toString().toDoubleOrNull() ?: 0.0

    private fun showToast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
    /**
     * The pattern has no fraction digits, so the value is rounded to a whole number before
     * grouping.
     */
    private fun currencyFormat(amount: Double) = DecimalFormat("#,###").format(amount)
    private fun currencyFormatLong(amount: Long) = DecimalFormat("#,###").format(amount)
}
