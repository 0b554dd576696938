/*
 * Requests a current location fix from the fused location provider and hands its latitude and
 * longitude to a callback. It asks for high-accuracy updates every 2000 ms, delivered on the main
 * looper. The first result that carries a location calls onSuccess and then unregisters the
 * callback so the updates stop.
 */
package com.talderix.hijrahapp.providers.maps

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

object LocationHelper {
    fun requestLocation(context: Context, onSuccess: (Double, Double) -> Unit) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        val locationRequest = LocationRequest.create().apply {
            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            setInterval(2000)
        }

        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Results with a null lastLocation are skipped, and updates keep arriving until
                // one carries a location.
                locationResult.lastLocation?.let { location ->
                    onSuccess(location.latitude, location.longitude)
                    fusedLocationClient.removeLocationUpdates(this)
                }
            }
        }

        // Without fine-location permission nothing is requested and onSuccess is not called, so
        // callers must check the permission or cope with getting no answer.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }
}
