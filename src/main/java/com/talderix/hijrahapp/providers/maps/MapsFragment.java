/*
 * Shows GeoJSON places on a Google Maps view, alongside a bottom sheet that lists places sorted by
 * distance from a reference point. When the map is ready, two things start at once. A worker
 * thread downloads place features, sorts them by distance from the latitude and longitude stored
 * in shared preferences, and opens the sheet. LoadGeoData loads the GeoJSON named by the first
 * fragment argument, draws it, adds markers indexed in markerMap, fits the camera, and makes
 * info-window taps open a detail dialog. googleMap, markerMap, boundingBoxFromBuilder,
 * previousPlaces and the manual coordinate fields are shared state, written by these paths and
 * read by the toolbar menu, the bottom sheet and the manual location picker. googleMap is assigned
 * only in onMapReady, so code that reads it depends on that callback having run.
 */
package com.talderix.hijrahapp.providers.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.talderix.hijrahapp.HolderActivity;
import com.talderix.hijrahapp.MainActivity;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.inherit.CollapseControllingFragment;
import com.talderix.hijrahapp.inherit.PermissionsFragment;
import com.talderix.hijrahapp.util.Helper;
import com.talderix.hijrahapp.util.Log;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonGeometryCollection;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonLineString;
import com.google.maps.android.data.geojson.GeoJsonMultiLineString;
import com.google.maps.android.data.geojson.GeoJsonMultiPoint;
import com.google.maps.android.data.geojson.GeoJsonMultiPolygon;
import com.google.maps.android.data.geojson.GeoJsonPoint;
import com.google.maps.android.data.geojson.GeoJsonPointStyle;
import com.google.maps.android.data.geojson.GeoJsonPolygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is handed to every BottomDialogPlaces it opens, and it also declares the location
 * permission the host screen asks for.
 */
public class MapsFragment
        extends Fragment
        implements PermissionsFragment, CollapseControllingFragment, MapMover {

    private LinearLayout rootView;
    private MapView mMapView;
    private Activity mAct;
    /**
     * Fragment arguments under MainActivity.FRAGMENT_DATA. Only the first entry is read: it is
     * downloaded when it starts with "http" and loaded as an asset name otherwise.
     */
    private String[] data;
    /**
     * Created lazily by showLoading and then reused, so it stays null until the first loading
     * message.
     */
    private ProgressDialog progressDialog;
    private GoogleMap googleMap;
    /**
     * Counts presses of the "all" menu item. An even count flies to the user's point and an odd
     * count fits all places, so the first press (0) goes to the user and the second (1) shows
     * everything.
     */
    private int allButtonToggleState = 0;

    /**
     * Stays null until focusMapOnLayer finds at least one coordinate, which is why the menu checks
     * it before animating.
     */
    private LatLngBounds boundingBoxFromBuilder; // Bounding Box Global Variable - Focus Map to Show All/Markings
    /**
     * Keys are the exact coordinates of GeoJSON Point features. A later point with the same
     * coordinates replaces the earlier entry.
     */
    private final Map<LatLng, Marker> markerMap = new HashMap<>(); // Map to match LatLng with their corresponding markers

    /**
     * Label passed to each bottom sheet. It is replaced by saveSelectedLocation or by a pick in
     * the manual location dialog.
     */
    private String selectedLocationName = "Cari berdasarkan daerah";
    /**
     * Last list given to the sheet, reused by the no-argument showBottomDialog. It is empty until
     * the first load finishes.
     */
    private List<Place> previousPlaces = new ArrayList<>();
    /**
     * Set together with useManualCoordinates by the manual picker. The menu uses them in place of
     * the stored preference coordinates only when the flag is set and both values are non-null.
     */
    private Double manualLatitude = null;
    private Double manualLongitude = null;
    private boolean useManualCoordinates = false;

    // Fungsi untuk memindahkan peta ke lokasi - Properties From MapMover
    @Override
    public void moveMapToLocation(LatLng location){
        // Does nothing until onMapReady has stored the map.
        if (googleMap != null) {
            // The lookup relies on LatLng value equality, so a location that did not come from a
            // drawn point finds no marker, and then only the camera moves.
            Marker marker = markerMap.get(location);
            if (marker != null) {
                marker.showInfoWindow();
            }
            // Zoom 15 is closer than the zoom 13 used for the user's own point; the move animates
            // over 500 ms with no completion callback.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15), 500, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {// Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_maps, container, false);
        setHasOptionsMenu(true);
        mMapView = rootView.findViewById(R.id.map);
        // MapView needs the host's lifecycle calls forwarded. onCreate must get the saved state
        // before getMapAsync is called, and the onResume here lets the map render right away;
        // later calls are forwarded by the lifecycle overrides below.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAct = getActivity();
        Helper.isOnlineShowDialog(mAct);

        Bundle args = getArguments();
        // Arguments are required here, since args is dereferenced without a null check.
        data = args.getStringArray(MainActivity.FRAGMENT_DATA);

        // Initializes the Maps SDK before map factories such as CameraUpdateFactory and
        // BitmapDescriptorFactory are used.
        MapsInitializer.initialize(mAct);

        mMapView.getMapAsync(new OnMapReadyCallback() {

            @SuppressLint("MissingPermission")
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The parameter shadows the field, so the field is assigned explicitly for use by
                // the rest of the class.
                MapsFragment.this.googleMap = googleMap;

                // The my-location layer is enabled only after a runtime permission check, because
                // enabling it without the permission throws a SecurityException. The lint
                // suppression above covers that call.
                if (ContextCompat.checkSelfPermission(mAct, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    MapsFragment.this.googleMap.setMyLocationEnabled(true);
                }

                // Bottom padding of 500 pixels moves the camera's centre and the map controls up,
                // so centring and bounds fitting use the upper part of the view.
                googleMap.setPadding(0, 0, 0, 500);

                // Latitude & Longitude Setup
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
                // Coordinates are stored as strings. A missing key falls back to "0", giving 0.0,
                // and a string that cannot be parsed throws NumberFormatException. Both values are
                // effectively final, so the comparator below can capture them.
                double latitude = Double.parseDouble(sharedPreferences.getString("latitude", "0"));
                double longitude = Double.parseDouble(sharedPreferences.getString("longitude", "0"));

                // Thread untuk Load Place Data
                new Thread(() -> {
                    // Downloading must stay off the main thread. A failed parse yields an empty or
                    // partial list, and the sort and the sheet still run with it.
                    List<Place> places = parsePlacesFromGeoJson("https://places.example/apimap.geojson");

                    // Sorting tempat terdekat
                    Collections.sort(places, new Comparator<Place>() {
                        @Override
                        public int compare(Place p1, Place p2) {
                            double distance1 = p1.distanceTo(latitude, longitude);
                            double distance2 = p2.distanceTo(latitude, longitude);

                            return Double.compare(distance1, distance2);
                        }
                    });

                    // Update UI
                    mAct.runOnUiThread(()->{
                        showBottomDialog(places);
                    });
                }).start();

                // Runs alongside the worker thread above; neither waits for the other.
                LoadGeoData loadGeoData = new LoadGeoData(MapsFragment.this);

                // The whole array is passed, but doInBackground reads only args[0].
                loadGeoData.execute(data);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.viewer4, menu);
    }

    /**
     * Loads and draws the fragment's GeoJSON and fits the camera to it; onPostExecute then links
     * info-window taps to the detail dialog. It reads the outer fragment's googleMap, markerMap
     * and mAct directly.
     */
    private class LoadGeoData extends AsyncTask<String, String, GeoJsonLayer> {
        private final MapsFragment mapsFragment;

        public LoadGeoData(MapsFragment mapsFragment) {
            this.mapsFragment = mapsFragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show Progress Dialogue
            if (data[0].startsWith("http")) {
                mapsFragment.showLoading("Memuat data..."); // Tampilkan Loading
            }
        }

        @Override
        protected GeoJsonLayer doInBackground(String... args) { // This runs on the background and therefore the JSON object needs to be initialized within this background thread
            // Stays null if loading or parsing fails, and null is the failure signal for
            // onPostExecute.
            JSONObject json = null;

            // Get or load
            if (args[0].startsWith("http")) {
                json = Helper.getJSONObjectFromUrl(args[0]);
            } else {
                // An asset whose text is not a JSON object is logged, and json stays null.
                String jsonString = Helper.loadJSONFromAsset(mAct, args[0]);
                try {
                    json = new JSONObject(jsonString);
                } catch (JSONException je) {
                    Log.e("INFO", "Error parsing JSON. Printing stacktrace now");
                    Log.printStackTrace(je);
                }
            }

            // onPostExecute passes a null result to Helper.noConnection and sets up no click
            // listener.
            if (json == null) {
                return null;
            }

            // The layer is built here but is added to the map later, on the main thread.
            GeoJsonLayer layer = new GeoJsonLayer(googleMap, json);

            // Run on UI Thread
            mAct.runOnUiThread(() -> {
                layer.addLayerToMap();

                // Flag Snippet
                String snippet = "\u2705 ketuk untuk informasi lainnya";

                // Add markers for point
                for (GeoJsonFeature feature : layer.getFeatures()) {
                    final Geometry geometry = feature.getGeometry();
                    String geoType = geometry.getGeometryType();

                    if (geoType.equals("Point")) {
                        final GeoJsonPoint locationPoint = (GeoJsonPoint) geometry;

                        // Get marker options from feature
                        final MarkerOptions markerOptions = new MarkerOptions()
                                .position(locationPoint.getCoordinates())
                                .title(feature.getProperty("name")).snippet(snippet);

                        final Marker marker = googleMap.addMarker(markerOptions);

                        // Store the marker and its corresponding LatLng
                        markerMap.put(locationPoint.getCoordinates(), marker);
                    }
                }

                //Points
                for (GeoJsonFeature feature : layer.getFeatures()) {
                    if (feature.getPointStyle() != null) {
                        GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();

                        pointStyle.setTitle(feature.getProperty("name"));

                        pointStyle.setSnippet("(ketuk untuk informasi lainnya)");

                        feature.setPointStyle(pointStyle);

                        // Apply custom icons based on the type property
                        if (feature.getProperty("tipe") != null) {
                            String type = feature.getProperty("tipe");

                            // Matching is case-sensitive and has no default, so "Masjid" or any
                            // other value keeps the library's default icon. Only "masjid" turns
                            // red and "sekolah" orange.
                            switch (type) {
                                case "masjid":
                                    pointStyle.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                    break;
                                case "sekolah":
                                    pointStyle.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                                    break;
                            }
                        }
                    }
                }

            });

            // Collects coordinates from the layer's features and animates the camera to fit them.
            focusMapOnLayer(layer);

            return layer;
        }

        @Override
        protected void onPostExecute(GeoJsonLayer layer) {
            super.onPostExecute(layer);

            // Hide Loading Indicator after Updates
            mapsFragment.hideLoading();

            // A null layer means the JSON could not be loaded or parsed.
            if(layer == null){
                Helper.noConnection(mAct);
                return;
            }

            // Set a listener for info window click.
            googleMap.setOnInfoWindowClickListener(marker -> {

                for (GeoJsonFeature feature : layer.getFeatures()) {
                    if (!feature.getGeometry().getGeometryType().equals("Point")) {
                        continue;
                    }
                    GeoJsonPoint pos = (GeoJsonPoint) feature.getGeometry();
                    if (pos.getCoordinates().equals(marker.getPosition())) {
                        // Determine if it has URL
                        String name = feature.getProperty("name");
                        String address = feature.getProperty("alamat");
                        // A missing type becomes "", which showCustomDialog shows with the
                        // non-mosque icon.
                        String type = feature.getProperty("tipe") != null ? feature.getProperty("tipe") : "";
                        // An absent or null "url" becomes an empty string, which hides the link button
                        // in showCustomDialog.
                        String url = feature.getProperty("url") != null ? feature.getProperty("url") : "";

                        showCustomDialog(name, address, type, url, pos.getCoordinates().latitude, pos.getCoordinates().longitude);
                        break;
                    }
                }
            });
        }
    }

    // Focus Map ke Path Layer
    private void focusMapOnLayer(GeoJsonLayer layer){
        // Gathers every coordinate of every feature and opens GeometryCollections one level deep.
        // A collection nested inside a collection adds nothing, because getCoordinatesFromGeometry
        // has no case for it.
        List<LatLng> allCoordinates = new ArrayList<>();

        for(GeoJsonFeature feature : layer.getFeatures()){
            if(feature.hasGeometry()){
                Geometry geometry = feature.getGeometry();

                if(geometry.getGeometryType().equals("GeometryCollection")){
                    GeoJsonGeometryCollection collection = (GeoJsonGeometryCollection) geometry;
                    for (Geometry geoGeometry : collection.getGeometries()){
                        allCoordinates.addAll(getCoordinatesFromGeometry(geoGeometry));
                    }
                } else {
                    // if not a Geometry Collection
                    allCoordinates.addAll(getCoordinatesFromGeometry(geometry));
                }
            }
        }

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // an empty layer returns early and leaves the previous bounds in place.
        if (allCoordinates.isEmpty()) return;
        // Set the Visible Bounds to Mark
        LatLngBounds.Builder builder = LatLngBounds.builder();

        for(LatLng coordinate : allCoordinates){
            builder.include(coordinate);
        }

        // Set Global Bounding Box Variable
        boundingBoxFromBuilder = builder.build();

        // Fits the bounds with 100 pixels of padding, and the move is posted to the main thread.
        mAct.runOnUiThread(() -> googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundingBoxFromBuilder, 100), 500, null));
    }

    /**
     * Public so callers outside the class can set the label shown by the next bottom sheet.
     */
    public void saveSelectedLocation(String location){
        // save location name
        this.selectedLocationName = location;
    }

    /**
     * Flattens one geometry into a list of points. Polygons contribute every ring, holes included,
     * so an outer ring of 5 points plus a hole of 4 gives 9 points. GeometryCollection and unknown
     * types give an empty list.
     */
    private List<LatLng> getCoordinatesFromGeometry(Geometry geometry) {
        List<LatLng> coordinates = new ArrayList<>();
        String geoType = geometry.getGeometryType();

        switch (geoType) {
            case "Point":
                GeoJsonPoint point = (GeoJsonPoint) geometry;
                coordinates.add(point.getCoordinates());
                break;
            case "MultiPoint":
                GeoJsonMultiPoint multiPoint = (GeoJsonMultiPoint) geometry;
                for (GeoJsonPoint p : multiPoint.getPoints()) {
                    coordinates.add(p.getCoordinates());
                }
                break;
            case "LineString":
                GeoJsonLineString lineString = (GeoJsonLineString) geometry;
                coordinates.addAll(lineString.getCoordinates());
                break;
            case "MultiLineString":
                GeoJsonMultiLineString multiLineString = (GeoJsonMultiLineString) geometry;
                for (GeoJsonLineString ls : multiLineString.getLineStrings()) {
                    coordinates.addAll(ls.getCoordinates());
                }
                break;
            case "Polygon":
                GeoJsonPolygon polygon = (GeoJsonPolygon) geometry;
                for (List<LatLng> ring : polygon.getCoordinates()) {
                    coordinates.addAll(ring);
                }
                break;
            case "MultiPolygon":
                GeoJsonMultiPolygon multiPolygon = (GeoJsonMultiPolygon) geometry;
                for (GeoJsonPolygon p : multiPolygon.getPolygons()) {
                    for (List<LatLng> ring : p.getCoordinates()) {
                        coordinates.addAll(ring);
                    }
                }
                break;
        }

        return coordinates;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.add:
                // Shows the rules for adding a place first; confirming opens the AddPlace screen.
                showAddPlaceDialog();
                break;
            case R.id.all:
                // Toggle Function

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
                double latitude = Double.parseDouble(sharedPreferences.getString("latitude", "0"));
                double longitude = Double.parseDouble(sharedPreferences.getString("longitude", "0"));

                // Manual coordinates from the picker override the stored ones only while both are
                // set.
                if (useManualCoordinates && manualLatitude != null && manualLongitude != null) {
                    latitude = manualLatitude;
                    longitude = manualLongitude;
                }

                if (allButtonToggleState % 2 == 0){
                    // A point with either part exactly 0, as from the "0" default, counts as no
                    // location, and the camera stays put.
                    if (latitude != 0 && longitude != 0){
                        // Fly to Lat and Long coordinates
                        LatLng myCoordinates = new LatLng(latitude, longitude);
                        // The menu callback already runs on the main thread, so the posted
                        // animation runs straight away.
                        mAct.runOnUiThread(() -> googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myCoordinates, 13)
                                , 500, null));
                    }
                } else {
                    // Fly to ALL Places
                    if (boundingBoxFromBuilder != null) mAct.runOnUiThread(() -> googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundingBoxFromBuilder, 100)
                            , 500, null));

                    // Reopens the sheet from previousPlaces on each odd press, even when no bounds
                    // exist yet.
                    showBottomDialog();
                }

                // Advances on every press, whether or not the camera moved.
                allButtonToggleState++;
                break;
        }

        return true;
    }

    @Override
    public boolean supportsCollapse() {
        return false;
    }

    @Override
    public boolean dynamicToolbarElevation() {
        return false;
    }

    @Override
    public String[] requiredPermissions() {
        // onMapReady checks this same permission before enabling the my-location layer.
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void showAddPlaceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The string resource holds HTML, which Html.fromHtml renders as styled text in the
        // message.
        builder.setMessage(Html.fromHtml(getContext().getResources().getString(R.string.ketentuan_add_lokasi)));
        // Opens AddPlace inside HolderActivity with null for both extra arguments.
        builder.setPositiveButton("Oke", (dialogInterface, i) -> HolderActivity.startActivity(getContext(), AddPlace.class, null, null));
        builder.show();
    }

    // Menampilkan Dialog Informasi Lokasi
    private void showCustomDialog(String name, String address, @NonNull String type, String urlValue, double latitude, double longitude) {
        final Dialog dialog = new Dialog(requireContext());
        // The title feature must be removed before setContentView, or the dialog keeps a title
        // bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info);
        dialog.setCancelable(true);

        TextView txtNama = dialog.findViewById(R.id.nama);
        TextView txtAlamat = dialog.findViewById(R.id.alamat);
        AppCompatButton urlButton = dialog.findViewById(R.id.url);

        ImageView iconView = dialog.findViewById(R.id.icon);

        // Code for set info
        txtNama.setText(name);
        txtAlamat.setText(address);

        // Copies the dialog's current window attributes and switches both sizes to WRAP_CONTENT.
        // The result is applied only after show(), at the end of this method.
        final WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(dialog.getWindow().getAttributes());
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Determine icon and function by type
        if (type.equalsIgnoreCase("masjid")) {
            iconView.setImageResource(R.drawable.ic_mosque_new);
        } else {
            // assuming sekolah
            iconView.setImageResource(R.drawable.ic_school80dp);
        }

        // Determine if button should be visible
        if (urlValue.isEmpty()) {
            urlButton.setVisibility(View.GONE);
        }

        // Open the URL in a web view
        urlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!urlValue.isEmpty()) {
                    HolderActivity.startWebViewActivity(mAct, urlValue, true, false, null);
                }
                dialog.dismiss();
            }
        });

        AppCompatButton btnRoute = dialog.findViewById(R.id.rute);
        btnRoute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Google maps routing to the coordinates
                String mapsUrl = "google.navigation:q=" + latitude + "," + longitude;

                Uri gmapsuri = Uri.parse(mapsUrl);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmapsuri);

                // Limits the intent to the Google Maps app. When that app is missing,
                // startActivity throws ActivityNotFoundException and a toast is shown instead.
                mapIntent.setPackage("com.google.android.apps.maps");

                try {
                    startActivity(mapIntent);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(mAct, "Aplikasi Google Maps tidak ditemukan", Toast.LENGTH_SHORT).show();
                }

                // The dialog closes whether or not navigation started.
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setAttributes(wlp);
    }

    private void showBottomDialog(List<Place> places){

        // Copies the list into previousPlaces even when the sheet below is not shown, so the "all"
        // menu item can still reopen it later.
        previousPlaces = new ArrayList<>(places);

        // Tapping the sheet's location control opens the manual location picker. The callback
        // returns null to satisfy its return type.
        BottomDialogPlaces bottomDialog = new BottomDialogPlaces(places, this, ()-> {
            showManualLocationDialog(); // Show list when tapping
            return null;
        }, selectedLocationName);

        // Showing a sheet after the state has been saved would throw IllegalStateException, so it
        // is shown only while the fragment is attached and its state is not saved.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            bottomDialog.show(getChildFragmentManager(), "BottomDialogPlaces");

            // Hide Loading
            hideLoading();
        }

    }

    private void showBottomDialog(){

        // Reuses the last loaded list and shows a toast when nothing has loaded yet.
        if (previousPlaces != null && !previousPlaces.isEmpty()) {
            BottomDialogPlaces bottomDialogPlaces = new BottomDialogPlaces(
                    previousPlaces,
                    this,
                    ()->{
                        showManualLocationDialog(); // Show list when tapping
                        return null;
                    },
                    selectedLocationName
            );

            // Only shows the Bottom Sheet if the Fragment is attached and its state isn't saved
            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                bottomDialogPlaces.show(getChildFragmentManager(), "BottomDialogPlaces");
            }
        } else {
            // Display data not available yet if it isn't properly fetched
            if (isAdded()) {
                Toast.makeText(getContext(), "Data belum tersedia, harap pilih lokasi dahulu.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Parsing GeoJSON untuk List Lokasi
    public List<Place> parsePlacesFromGeoJson(String geoJsonUrl) {
        // Runs on worker threads. Any exception stops the loop and returns the places parsed so
        // far: a null download, a missing key, non-numeric data, or requireContext failing after
        // detach.
        List<Place> places = new ArrayList<>();
        try {
            JSONObject geoJson = Helper.getJSONObjectFromUrl(geoJsonUrl);
            JSONArray features = geoJson.getJSONArray("features");

            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                JSONObject properties = feature.getJSONObject("properties");
                JSONObject geometry = feature.getJSONObject("geometry");

                // GeoJSON stores coordinates as [longitude, latitude], so [106.8, -6.2] becomes
                // LatLng(-6.2, 106.8). A feature whose coordinates are not a flat pair of numbers
                // makes getDouble throw. Wrapping the point in a GeoJsonPoint always yields a
                // one-element list, so the check below always passes.
                List<LatLng> coord = getCoordinatesFromGeometry(new GeoJsonPoint(new LatLng(geometry.getJSONArray("coordinates").getDouble(1), geometry.getJSONArray("coordinates").getDouble(0))));

                if (!coord.isEmpty()) {
                    Place place = new Place();
                    place.setName(properties.optString("name"));
                    place.setLatitude(coord.get(0).latitude);
                    place.setLongitude(coord.get(0).longitude);

                    // Ambil lokasi
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    // The first distance is measured from the stored preference coordinates, not
                    // the manual ones; loadAndShowPlaces overwrites it while sorting.
                    double distance = place.distanceTo(Double.parseDouble(preferences.getString("latitude", "0")), Double.parseDouble(preferences.getString("longitude", "0")));
                    place.setDistanceFromUser(distance);

                    // IDs follow the feature index, so the third feature gets "id-2".
                    place.setId("id-" + i);
                    place.setIcon("");
                    places.add(place);
                }
            }

        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return places;
    }

    private void showManualLocationDialog(){

        Resources resources = getResources();
        // Three parallel resource arrays: one index gives a name, a latitude and a longitude.
        String[] namaKabupaten = resources.getStringArray(R.array.kotadankabupaten);
        String[] latitude = resources.getStringArray(R.array.latitude);
        String[] longitude = resources.getStringArray(R.array.longitude);

        int startIndex = 0;
        // Skips every entry up to and including the "Input koordinat GPS" marker. A marker at
        // index 2 starts the list at index 3, and without a marker all entries are kept.
        for (int i = 0; i < namaKabupaten.length; i++) {
            if ("Input koordinat GPS".equalsIgnoreCase(namaKabupaten[i])) {
                startIndex = i + 1;
                break; // Found it, exit loop
            }
        }

        // The same range is cut from each array, which keeps the three lists aligned by index.
        String[] filteredCity = Arrays.copyOfRange(namaKabupaten, startIndex, namaKabupaten.length);
        String[] filteredLat = Arrays.copyOfRange(latitude, startIndex, latitude.length);
        String[] filteredLng = Arrays.copyOfRange(longitude, startIndex, longitude.length);

        ArrayList<String> listItems = new ArrayList<>(Arrays.asList(filteredCity));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                requireContext(),
                android.R.layout.simple_list_item_1,
                listItems
        );

        // Inflate Custom Layout
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_location_search, null);
        SearchView searchView = dialogView.findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false); // SearchView always Expanded

        ListView listView = dialogView.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; the list is
                // already filtered while typing.
                return false;
            }

            // Filter begins here
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering replaces the adapter's contents, so a list position no longer matches
                // the arrays.
                adapter.getFilter().filter(newText);
                return true;
            }
        });

        // Have a Final Viewer for Lambda Function
        final AlertDialog alertDialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .setCancelable(true)
                .create();

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The loading dialog is hidden once showBottomDialog manages to open the reloaded
            // sheet.
            showLoading("Menerapkan lokasi");

            String selectedCity = adapter.getItem(position);

            // Determine actual array index based on original filtered array
            int originalIndex = Arrays.asList(filteredCity).indexOf(selectedCity);

            // The coordinate strings must parse as doubles, or NumberFormatException is thrown.
            double selectedLat = Double.parseDouble(filteredLat[originalIndex]);
            double selectedLng = Double.parseDouble(filteredLng[originalIndex]);

            // Update variables
            manualLatitude = selectedLat;
            manualLongitude = selectedLng;
            useManualCoordinates = true;
            selectedLocationName = selectedCity;


            // Rebuild Bottom Sheet and Apply Latitude Longitude
            loadAndShowPlaces(selectedLat, selectedLng);

            alertDialog.dismiss(); // close dialog
        });

        alertDialog.show();
    }

    /**
     * Public entry point that reloads places and reopens the sheet ordered by distance from the
     * given point.
     */
    public void loadAndShowPlaces(double latitude, double longitude){
        showLoading("Memuat lokasi...");

        new Thread(() -> {
            // Fetch the latest data
            List<Place> places = parsePlacesFromGeoJson("https://places.example/apimap.geojson");

            // The comparator writes each compared place's distance from the given point, which
            // replaces the preference-based value from parsing. A list with a single place is
            // never compared, so it keeps that earlier value.
            Collections.sort(places, (lokasiSatu, lokasiDua) -> {
                double jarakSatu = lokasiSatu.distanceTo(latitude, longitude);
                double jarakDua = lokasiDua.distanceTo(latitude, longitude);
                // Update each Place with distance from user
                lokasiSatu.setDistanceFromUser(jarakSatu);
                lokasiDua.setDistanceFromUser(jarakDua);
                return Double.compare(jarakSatu, jarakDua);
            });

            // Update UI on Main Thread
            mAct.runOnUiThread(() -> {
               showBottomDialog(places);
            });
        }).start();
    }

    // Progress Dialog
    public void showLoading(String message) {
        // Built once as an indeterminate dialog that the user cannot cancel.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        // A null message falls back to the generic loading string. Repeat calls only change the
        // text of a dialog that is already visible.
        progressDialog.setMessage(message != null ? message : getResources().getString(R.string.loading));

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideLoading() {
        // Does nothing if the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
