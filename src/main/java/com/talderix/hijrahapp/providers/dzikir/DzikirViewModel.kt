/*
 * Holds the chosen dzikir set, current page and page count as LiveData. setZikir normalizes the
 * name through ZikirUtil and derives the page count from it, and reset blanks all three values.
 */
package com.talderix.hijrahapp.providers.dzikir

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DzikirViewModel : ViewModel() {
    private val _zikir = MutableLiveData<String>()
    private val _currentPage = MutableLiveData<Int>()
    private val _totalPages = MutableLiveData<Int>()

    val zikir: LiveData<String> get() = _zikir
    val currentPage: LiveData<Int> get() = _currentPage
    val totalPages: LiveData<Int> get() = _totalPages

    fun setZikir(value: String) {
        val normalized = ZikirUtil.normalizeZikir(value)
        _zikir.value = normalized
        // Example: "pagi" gives 20 pages; any unlisted name gives 13.
        _totalPages.value = when (normalized) {
            "tidur" -> 16
            "petang" -> 17
            "pagi" -> 20
            else -> 13
        }
    }

    fun setCurrentPage(position: Int) {
        _currentPage.value = position
    }

    fun nextPage() {
        // Starts from 0 when no page has been set, so the first call yields 1.
        _currentPage.value = (_currentPage.value ?: 0) + 1
    }

    fun reset() {
        _zikir.value = ""
        _currentPage.value = 0
        _totalPages.value = 0
    }

}
