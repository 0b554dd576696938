/*
 * Stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not served here: a plain view and map
 * that keep the markers, camera and listeners the app sets. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, camera (target and zoom, 256 dp per 360 degrees at zoom 0, flat projection), padding and the
 * info-window listener. A tap on a marker opens its info window; a tap on a marker whose info window is open counts
 * as a tap on that info window.
 */
public final class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final int[] padding = new int[4];
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Moves the camera at once (no animation), then reports the move as finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
            target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            double width = view.getWidth() - padding[0] - padding[2] - 2.0 * update.padding;
            double height = view.getHeight() - padding[1] - padding[3] - 2.0 * update.padding;
            double scale = Math.min(Math.max(width, 1) / Math.max(ne.longitude - sw.longitude, 1e-6),
                    Math.max(height, 1) / Math.max(ne.latitude - sw.latitude, 1e-6));
            double fit = Math.log(scale * 360 / (256 * density())) / Math.log(2);
            zoom = (float) Math.max(2, Math.min(21, fit));
        } else {
            target = update.target;
            zoom = update.zoom;
        }
        view.invalidate();
        if (callback != null) {
            callback.onFinish();
        }
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private PointF toScreen(LatLng point) {
        double pixelsPerDegree = 256 * density() * Math.pow(2, zoom) / 360;
        float cx = padding[0] + (view.getWidth() - padding[0] - padding[2]) / 2f;
        float cy = padding[1] + (view.getHeight() - padding[1] - padding[3]) / 2f;
        return new PointF((float) (cx + (point.longitude - target.longitude) * pixelsPerDegree),
                (float) (cy - (point.latitude - target.latitude) * pixelsPerDegree));
    }

    void draw(Canvas canvas) {
        canvas.drawColor(0xFFE8EFE3);
        for (Marker marker : markers) {
            PointF p = toScreen(marker.getPosition());
            marker.draw(canvas, p.x, p.y, density());
        }
    }

    void tap(float x, float y) {
        Marker hit = null;
        double best = 24 * density();
        for (Marker marker : markers) {
            PointF p = toScreen(marker.getPosition());
            double d = Math.hypot(p.x - x, p.y - y);
            if (d <= best) {
                best = d;
                hit = marker;
            }
        }
        if (hit == null) {
            for (Marker marker : markers) {
                marker.hideInfoWindow();
            }
            view.invalidate();
        } else if (hit.isInfoWindowShown() && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(hit);
        } else {
            hit.showInfoWindow();
        }
    }
}
