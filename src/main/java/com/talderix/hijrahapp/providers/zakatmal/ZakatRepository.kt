/*
 * Fetches current gold and silver prices per gram in rupiah from a JSON endpoint and caches them
 * in private SharedPreferences, so a later failed fetch can fall back to the last good pair. The
 * suspend function runs on the IO dispatcher and returns null only when both the network path and
 * the cache give nothing usable.
 */
package com.talderix.hijrahapp.providers.zakatmal

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.talderix.hijrahapp.util.Log

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ZakatRepository(private val context: Context) {
    
    private val prefs: SharedPreferences = 
        context.getSharedPreferences("ZAKAT_PREFS", Context.MODE_PRIVATE)
    
    suspend fun getHargaEmasPerak(): Pair<Double, Double>? = 
        withContext(Dispatchers.IO) {
            try {
                val url = URL("https://api.example/hargaemas/gold_price_combined")
                val jsonText = url.readText()
                val json = JSONObject(jsonText)
                
                // optDouble yields 0.0 for a missing or non-numeric key, which the positivity
                // check below rejects.
                val emas = json.optDouble("price_xau_idr_per_gram", 0.0)
                val perak = json.optDouble("price_xag_idr_per_gram", 0.0)
                
                // Both prices must be positive; throwing here sends an empty or partial response
                // down the same cache fallback as a network error.
                if (emas > 0 && perak > 0) {
                    prefs.edit {
                        // Saved as Float, so a cached price comes back less precise than the
                        // Double returned from a fresh fetch.
                        putFloat("hargaEmas", emas.toFloat())
                        putFloat("hargaPerak", perak.toFloat())
                    }
                    Pair(emas, perak)
                } else {
                    throw Exception("Data kosong dari API")
                }
            } catch (e: Exception) {
                Log.e("ZakatRepository", "Error API: ${e.message}")
                // Ambil cache jika API gagal
                val cachedEmas = prefs.getFloat("hargaEmas", -1f)
                // -1f means nothing was ever cached; a cached pair is returned only if both stored
                // values are positive.
                val cachedPerak = prefs.getFloat("hargaPerak", -1f)
                if (cachedEmas > 0f && cachedPerak > 0f) {
                    Pair(cachedEmas.toDouble(), cachedPerak.toDouble())
                } else {
                    null
                }
            }
        }
}
