/*
 * Holds the gold and silver prices per gram from ZakatRepository, plus a loading flag, all as
 * LiveData the fragment observes. The calculation functions read the current price values and
 * treat unset ones as 0, so results depend on the load having finished. Money amounts are
 * whole-rupiah Longs.
 */
package com.talderix.hijrahapp.providers.zakatmal

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

class CountZMViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ZakatRepository(application)

    private val _hargaEmasPerGram = MutableLiveData<Double>()
    val hargaEmasPerGram: LiveData<Double> get() = _hargaEmasPerGram

    private val _hargaPerakPerGram = MutableLiveData<Double>()
    val hargaPerakPerGram: LiveData<Double> get() = _hargaPerakPerGram

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> get() = _loading

    /**
     * Runs in viewModelScope, so setting .value directly happens on the main thread. A null result
     * stores 0 for both prices instead of leaving them unset, and loading is cleared after either
     * branch.
     */
    fun loadHargaEmasPerak() {
        viewModelScope.launch {
            _loading.value = true
            val harga = repository.getHargaEmasPerak()
            if (harga != null) {
                _hargaEmasPerGram.value = harga.first
                _hargaPerakPerGram.value = harga.second
            } else {
                _hargaEmasPerGram.value = 0.0
                _hargaPerakPerGram.value = 0.0
            }
            _loading.value = false
        }
    }

    fun hitungNisab(useEmas: Boolean): Double {
        // The nisab is the value of 85 grams of gold or 595 grams of silver. For example, a silver
        // price of 15,000 gives 8,925,000.
        return if (useEmas) (_hargaEmasPerGram.value ?: 0.0) * 85
        else (_hargaPerakPerGram.value ?: 0.0) * 595
    }

    fun hitungTotalAssets(
        uangTunai: Long,
        surat: Long,
        properti: Long,
        stockBarang: Long,
        piutang: Long,
        lainnya: Long,
        emasGram: Double,
        perakGram: Double
    ): Long {
        // Metal values are truncated by toLong, so 2.5 grams at 1,000,001 adds 2,500,002.
        val emasValue = (_hargaEmasPerGram.value ?: 0.0) * emasGram
        val perakValue = (_hargaPerakPerGram.value ?: 0.0) * perakGram
        return uangTunai + surat + properti + stockBarang + piutang + lainnya + emasValue.toLong() + perakValue.toLong()
    }

    /**
     * The result is negative when debt exceeds assets; the fragment rejects anything not above 0.
     */
    fun hitungTotalBersih(totalAssets: Long, hutang: Long) = totalAssets - hutang

    /**
     * Returns a Double at 2.5 percent, so a net of 1,000,001 gives 25,000.025.
     */
    fun hitungZakat(totalBersih: Long) = totalBersih * 0.025
}
