/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
 * needs Google Play services on the device. It is not the real library: fixes come from the
 * platform LocationManager. Only the members the app calls are here.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location updates over the platform LocationManager. High accuracy prefers the GPS provider,
 * other priorities the network provider; when the preferred one is off, any enabled provider is
 * used.
 */
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts delivering updates to the callback on the looper. A callback already registered is
     * moved to the new request. The task fails with a SecurityException without location
     * permission, or with an IllegalStateException when no provider is enabled.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String provider = pickProvider(request.getPriority());
        if (provider == null) {
            source.setException(new IllegalStateException("No location provider is enabled"));
            return source.getTask();
        }
        try {
            removeListener(callback);
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            locationManager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, listener, looper);
            synchronized (LISTENERS) {
                LISTENERS.put(callback, listener);
            }
            source.setResult(null);
        } catch (SecurityException | IllegalArgumentException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** Stops the updates of the callback; nothing happens when it has none. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(callback);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private void removeListener(LocationCallback callback) {
        LocationListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    private String pickProvider(int priority) {
        String preferred = priority == Priority.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (locationManager.isProviderEnabled(preferred)) {
            return preferred;
        }
        List<String> enabled = locationManager.getProviders(true);
        for (String name : enabled) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(name)) {
                return name;
            }
        }
        return null;
    }
}
