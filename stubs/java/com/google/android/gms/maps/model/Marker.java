/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model), a renderer that is not served here. Only the
 * members the app calls, and those the stand-in map needs.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/** A marker on the stand-in map. At most one marker of a map has its info window (title and snippet) open. */
public final class Marker {
    private final List<Marker> mapMarkers;
    private final View mapView;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean infoWindowShown;

    /** Made by the stand-in map: mapMarkers are all markers of that map, mapView is redrawn on a change. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers, View mapView) {
        this.mapMarkers = mapMarkers;
        this.mapView = mapView;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Takes the marker off its map. */
    public void remove() {
        mapMarkers.remove(this);
        mapView.invalidate();
    }

    public void showInfoWindow() {
        for (Marker marker : mapMarkers) {
            marker.infoWindowShown = marker == this;
        }
        mapView.invalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        mapView.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Draws the marker as a dot in its hue at (x, y), with its title and snippet above when its info window is open. */
    public void draw(Canvas canvas, float x, float y, float density) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[]{icon == null ? 0f : icon.hue, 0.9f, 0.9f}));
        canvas.drawCircle(x, y, 8 * density, paint);
        if (infoWindowShown) {
            paint.setTextSize(14 * density);
            String text = title == null ? "" : title;
            float width = Math.max(paint.measureText(text), snippet == null ? 0 : paint.measureText(snippet));
            paint.setColor(Color.WHITE);
            canvas.drawRect(x - width / 2 - 8 * density, y - 64 * density, x + width / 2 + 8 * density, y - 12 * density, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(text, x - width / 2, y - 44 * density, paint);
            if (snippet != null) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(snippet, x - width / 2, y - 22 * density, paint);
            }
        }
    }
}
