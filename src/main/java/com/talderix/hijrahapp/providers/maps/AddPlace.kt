/*
 * Collects a name, address, URL, type and coordinates, builds a GeoJSON Point Feature and posts it
 * as JSON with OkHttp. The coordinate fields start from the "latitude" and "longitude" strings in
 * the default preferences, and LocationHelper's callback can replace them. The send button stays
 * disabled while a request is pending, is enabled again when the main-thread callback runs, and
 * the host activity closes only on success.
 */
package com.talderix.hijrahapp.providers.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.talderix.hijrahapp.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Form for proposing a new place (masjid or sekolah). It posts the place as a GeoJSON Feature,
 * with the properties the map reads (name, alamat, tipe, url), to the places collection that the
 * map's list loads.
 */
class AddPlace : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_add_place, container, false)
        val nama = view.findViewById<EditText>(R.id.place_nama)
        val alamat = view.findViewById<EditText>(R.id.place_alamat)
        val url = view.findViewById<EditText>(R.id.place_url)
        val lat = view.findViewById<EditText>(R.id.place_lat)
        val lng = view.findViewById<EditText>(R.id.place_lng)
        val tipe = view.findViewById<RadioGroup>(R.id.place_tipe)
        val kirim = view.findViewById<Button>(R.id.btn_kirim)

        // Starts from the saved location, the same one the map sorts its list by.
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        lat.setText(prefs.getString("latitude", ""))
        lng.setText(prefs.getString("longitude", ""))

        view.findViewById<Button>(R.id.btn_lokasi).setOnClickListener {
            LocationHelper.requestLocation(requireContext()) { latitude, longitude ->
                lat.setText(latitude.toString())
                lng.setText(longitude.toString())
            }
        }

        kirim.setOnClickListener {
            val latitude = lat.text.toString().toDoubleOrNull()
            val longitude = lng.text.toString().toDoubleOrNull()
            if (nama.text.isBlank() || latitude == null || longitude == null) {
                Toast.makeText(requireContext(), getString(R.string.add_place_incomplete), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val properties = JSONObject()
                .put("name", nama.text.toString().trim())
                .put("alamat", alamat.text.toString().trim())
                .put("tipe", if (tipe.checkedRadioButtonId == R.id.place_sekolah) "sekolah" else "masjid")
                .put("url", url.text.toString().trim())
            val feature = JSONObject()
                .put("type", "Feature")
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(longitude).put(latitude)))
                .put("properties", properties)
            // Stays disabled until done runs, so further taps cannot send again while a request is
            // pending.
            kirim.isEnabled = false
            send(feature) { ok ->
                if (!isAdded) return@send
                kirim.isEnabled = true
                Toast.makeText(requireContext(), getString(if (ok) R.string.add_place_sent else R.string.add_place_failed), Toast.LENGTH_SHORT).show()
                // A failure keeps the form open with its entries, so the user can send again.
                if (ok) requireActivity().finish()
            }
        }
        return view
    }

    /** Posts the feature; done runs on the main thread with whether the server took it. */
    private fun send(feature: JSONObject, done: (Boolean) -> Unit) {
        val request = Request.Builder()
            .url(PLACES_URL)
            .post(feature.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // OkHttp runs its callbacks off the main thread. Posting to the main looper lets done
        // touch views.
        val main = Handler(Looper.getMainLooper())
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { done(false) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response body. isSuccessful is true for codes 200 to 299.
                val ok = response.use { it.isSuccessful }
                main.post { done(ok) }
            }
        })
    }

    companion object {
        private const val PLACES_URL = "https://places.example/apimap.geojson"
    }
}
