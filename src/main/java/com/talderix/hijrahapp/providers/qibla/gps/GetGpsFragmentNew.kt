/*
 * Gets the device location once location permission is held, then saves the coordinates, a
 * readable place name and a prayer-time schedule before closing the host activity. onCreate
 * registers the permission launcher and builds the location request and callback. onViewCreated
 * either starts updates or asks for permission, and onResume and onPause start and stop the
 * updates. Each delivered location goes to onLocationChanged, which writes fixed correction values
 * and hands off to processLocation on an IO coroutine for reverse geocoding. Back on the main
 * thread it stores the results in the default shared preferences, computes PrayerTimes, schedules
 * the adhan, optionally opens FragmentSholat and finishes the activity.
 */
package com.talderix.hijrahapp.providers.qibla.gps

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.qibla.CalculationMethod
import com.talderix.hijrahapp.providers.qibla.Coordinates
import com.talderix.hijrahapp.providers.qibla.FragmentSholat
import com.talderix.hijrahapp.providers.qibla.PrayerTimes
import com.talderix.hijrahapp.providers.qibla.data.DateComponents
import com.talderix.hijrahapp.util.AdzanScheduler
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

class GetGpsFragmentNew : Fragment() {

    /**
     * Default shared preferences, read for the calculation method and written with corrections,
     * coordinates and address; assigned in onCreate so it is ready before any location callback
     * runs.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Must be registered in onCreate, before the fragment starts; its callback starts updates when
     * either fine or coarse permission was granted.
     */
    private lateinit var locationPermissionRequest: ActivityResultLauncher<Array<String>>

    /**
     * Nullable because the views exist only while the fragment has a view; every access goes
     * through ?. so a late callback with no view does nothing.
     */
    private var locationText: TextView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Built once in onCreate and reused for every request; the same callback object is what
     * removeLocationUpdates matches in onPause.
     */
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback

    // Fungsi ekstensi untuk mengonversi kotlinx.datetime.Instant ke java.util.Date
    private fun kotlinx.datetime.Instant.asDate(): java.util.Date {
        return java.util.Date(this.toEpochMilliseconds())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Pastikan layout ini ada
        val view = inflater.inflate(R.layout.location_display_layout, container, false)
        locationText = view.findViewById(R.id.locationText)
        progressBar = view.findViewById(R.id.progressBar)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())

        // The result maps each requested permission to its grant state; a missing entry counts as
        // denied through ?: false.
        locationPermissionRequest = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
            val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false

            if (fineLocationGranted || coarseLocationGranted) {
                startLocationUpdates()
            } else {
                locationText?.text = "Akses lokasi dibutuhkan untuk menghitung waktu shalat."
                hideProgress()
            }
        }
        // Both must run in onCreate because onResume calls startLocationUpdates, which reads these
        // lateinit fields.
        createLocationRequest()
        createLocationCallback()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the views are bound, so the rationale text has a TextView to land on; with
        // onResume, startLocationUpdates can run twice on first display when permission is already
        // held.
        checkPermissionsAndGetLocation()
    }

    override fun onResume() {
        super.onResume()
        // Also runs after the permission dialog closes; without permission startLocationUpdates
        // returns at once.
        startLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        // Removes the callback registered in startLocationUpdates. Hiding the bar also stops a
        // pending 15-second timeout from reporting failure, since that check acts only while the
        // bar is visible.
        stopLocationUpdates()
        hideProgress()
    }

    private fun checkPermissionsAndGetLocation() {
        // Fine permission is checked first, then coarse; if neither is held the dialog asks for
        // both.
        when {
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
                startLocationUpdates()
            }
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
                startLocationUpdates()
            }
            // After a refusal the reason is shown, and the request is made again.
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                locationText?.text = "Aplikasi memerlukan akses lokasi untuk menentukan arah kiblat."
                locationPermissionRequest.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
            }
            else -> {
                locationPermissionRequest.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
            }
        }
    }

    private fun createLocationRequest() {
        // Balanced-power priority with a 5000 ms desired interval. Updates may arrive as often as
        // every 1000 ms and may be batched for up to 10000 ms. setWaitForAccurateLocation(false)
        // lets the first location arrive without waiting for a precise one.
        locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            5000
        )
            .setWaitForAccurateLocation(false)
            .setMinUpdateIntervalMillis(1000)
            .setMaxUpdateDelayMillis(10000)
            .build()
    }

    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // One result can carry several batched locations; each is handled in order, so
                // each can trigger its own geocode and save.
                locationResult.locations.forEach { onLocationChanged(it) }
            }
        }
    }

    private fun startLocationUpdates() {
        // Guard for every caller, including onResume, so no request is made without a granted
        // permission; either fine or coarse is enough.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        showProgress()
        // Updates are delivered on the main looper, so onLocationChanged can touch views directly.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            .addOnFailureListener { e ->
                Log.e("GPS", "Failed to request location updates: ${e.message}")
                hideProgress()
            }
        // After 15000 ms, if the fragment is still attached and the bar still shows, no location
        // is taken to have arrived, because onLocationChanged hides the bar; the not-found message
        // then replaces the text.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isAdded && progressBar?.isVisible == true) {
                hideProgress()
                locationText?.text = "Lokasi tidak ditemukan. Silakan coba lagi."
            }
        }, 15000)
    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Hides the bar first so the pending timeout leaves the text alone; the raw coordinates stay
     * on screen until processing finishes.
     */
    private fun onLocationChanged(location: Location) {
        hideProgress()
        val latitude = location.latitude
        val longitude = location.longitude
        val latlong = "$latitude, $longitude"
        locationText?.text = latlong

        // Atur koreksi waktu shalat
        Config.K_SUBUH = 0
        Config.K_ZUHUR = 1 // Koreksi Zuhur menjadi 1
        Config.K_ASHAR = 0
        Config.K_MAGHRIB = 0
        Config.K_ISYA = 0
        prefs.edit {
            putInt("koreksishalat0", 0)
            putInt("koreksishalat2", 1) // Menyimpan nilai koreksi Zuhur yang baru
            putInt("koreksishalat3", 0)
            putInt("koreksishalat4", 0)
            putInt("koreksishalat5", 0)
        }

        // Geocoding can block, so the rest runs off the main thread; this scope is not tied to the
        // fragment, hence the isAdded checks that follow.
        CoroutineScope(Dispatchers.IO).launch {
            processLocation(latitude, longitude)
        }
    }


    private suspend fun processLocation(latitude: Double, longitude: Double) {
        // Kept as strings because both the preference values and the extra passed to
        // FragmentSholat take that form.
        val latlong = arrayOf(latitude.toString(), longitude.toString())
        val address = getAddressFromCoordinates(latitude, longitude)
        withContext(Dispatchers.Main) {
            // The fragment may have been detached while geocoding ran; returning here skips
            // saving, scheduling and finishing.
            if (!isAdded || context == null) return@withContext
            val districtName = address?.locality ?: ""
            val regencyName = address?.subAdminArea ?: ""
            val countryName = address?.countryName ?: ""

            // Empty parts are dropped so no stray separators appear; locality "Kecamatan
            // Sukajadi", subAdminArea "Kabupaten Bandung" and country "Indonesia" become
            // "Sukajadi, Kab. Bandung, Indonesia". With no address the result is an empty string.
            val locationParts = listOf(
                clean(districtName),
                clean(regencyName),
                countryName
            ).filter { it.isNotEmpty() }

            val finalAddress = locationParts.joinToString(", ")
            val editor = prefs.edit()
            editor.putString("latitude", latlong[0])
            editor.putString("longitude", latlong[1])
            editor.putString("alamatv2", finalAddress)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()

            // Computed for today at these coordinates and passed to the scheduler together with
            // Config.isPria and prefs.
            val prayerTimes = calculatePrayerTimes(latitude, longitude)
            context?.let { AdzanScheduler.setAdzan(it, Config.isPria, prayerTimes, prefs) }

            // The flag is cleared after use, so later locations do not open FragmentSholat again.
            if (Config.PrayTimeFromMainActivity) {
                context?.let { HolderActivity.startActivity(it, FragmentSholat::class.java, "gpstoshalat", latlong) }
                Config.PrayTimeFromMainActivity = false
            }
            // Finishes the host activity after each completed pass, so the screen closes once a
            // location has been handled.
            activity?.finish()
        }
    }


    private suspend fun getAddressFromCoordinates(latitude: Double, longitude: Double): android.location.Address? {
        return withContext(Dispatchers.IO) {
            // Returns null when detached because Geocoder needs a Context; callers treat null as
            // no address.
            if (!isAdded || context == null) return@withContext null
            try {
                val geocoder = Geocoder(requireContext(), Locale.getDefault())
                // Asks for at most one result; a null or empty list also yields null.
                val addresses = geocoder.getFromLocation(latitude, longitude, 1)
                addresses?.firstOrNull()
            } catch (e: IOException) {
                Log.e("GetGpsFragmentNew", "Geocoder IOException: ${e.message}")
                null
            } catch (e: IllegalArgumentException) {
                Log.e("GetGpsFragmentNew", "Geocoder IllegalArgumentException: ${e.message}")
                null
            }
        }
    }

    /**
     * Strips administrative prefixes case-insensitively and shortens regency words to "Kab. ";
     * "KABUPATEN Garut" becomes "Kab. Garut". Order matters: once "Kabupaten " has become "Kab. ",
     * the "Kab " rule cannot match it again because of the dot.
     */
    private fun clean(name: String): String = name
        .replace("Kecamatan ", "", ignoreCase = true)
        .replace("Kabupaten ", "Kab. ", ignoreCase = true)
        .replace("Kab ", "Kab. ", ignoreCase = true)
        .replace("Kelurahan ", "", ignoreCase = true)
        .replace("Desa ", "", ignoreCase = true)
        .trim()

    /**
     * Maps the stored method setting to a calculation method: 1 to 7 pick specific methods, with 5
     * and 6 both giving Karachi, while 0 or any other number falls back to Singapore. A
     * non-numeric stored value makes toInt throw.
     */
    internal fun calculatePrayerTimes(lat: Double, lng: Double): PrayerTimes {
        val coordinates = Coordinates(lat, lng)
        val todayComponents = DateComponents.from(Clock.System.now())
        val prefMetode = prefs.getString("metodeshalatsetting", "0")!!
        return when (prefMetode.toInt()) {
            1 -> PrayerTimes(coordinates, todayComponents, CalculationMethod.UMM_AL_QURA.parameters, prefs)
            2 -> PrayerTimes(coordinates, todayComponents, CalculationMethod.MUSLIM_WORLD_LEAGUE.parameters, prefs)
            3 -> PrayerTimes(coordinates, todayComponents, CalculationMethod.NORTH_AMERICA.parameters, prefs)
            4 -> PrayerTimes(coordinates, todayComponents, CalculationMethod.EGYPTIAN.parameters, prefs)
            5, 6 -> PrayerTimes(coordinates, todayComponents, CalculationMethod.KARACHI.parameters, prefs)
            7 -> PrayerTimes(coordinates, todayComponents, CalculationMethod.DUBAI.parameters, prefs)
            else -> PrayerTimes(coordinates, todayComponents, CalculationMethod.SINGAPORE.parameters, prefs)
        }
    }

    private fun showProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * The bar's visibility also serves as the "still waiting" flag that the timeout in
     * startLocationUpdates reads.
     */
    private fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

}
