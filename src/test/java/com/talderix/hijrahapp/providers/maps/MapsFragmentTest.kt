/*
 * Checks the places map screen against a served GeoJSON file by reading what the map draws, not by
 * querying the map object. dots() replays the MapView onto a canvas in legacy graphics mode and
 * takes each drawn circle as a marker whose hue gives its color; drawnTexts() reads info window
 * titles the same way. Expected counts and orders come from the same served file fetched with
 * OkHttp, so they follow the data and not fixed names. setUp starts the server, registers extra
 * layers for edge cases and saves the Jakarta position the screen starts from. The sheet is a
 * BottomDialogPlaces child fragment looked up afresh each time, because the screen can replace it.
 */
package com.talderix.hijrahapp.providers.maps

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.SearchView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import com.squareup.picasso.PicassoProvider
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/** The places map "Majelis Ilmu & Sekolah": its markers, a place's dialog, the sorted sheet, the menu and AddPlace. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the canvas keeps what the map draws: its marker dots and info window texts
class MapsFragmentTest {

    /**
     * A getter, so each access returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A place of the served file: name, alamat, tipe, url and position. */
    private class Served(val name: String, val alamat: String, val tipe: String, val url: String, val lat: Double, val lng: Double) {
        // Straight-line distance in meters from the given point to this place, which
        // Location.distanceBetween writes into the first slot of the array. The tests sort by it
        // to predict the sheet's order.
        fun distanceFrom(lat: Double, lng: Double): Float {
            val out = FloatArray(1)
            Location.distanceBetween(lat, lng, this.lat, this.lng, out)
            return out[0]
        }
    }

    /** A marker as drawn: where, and whether it is orange (else red). */
    private class Dot(val x: Float, val y: Float, val orange: Boolean)

    @Before
    fun setUp() {
        /**
         * The server must run before any request. testSite is then read so that its lazy block
         * registers the extra layers.
         */
        StandInServer.start()
        Robolectric.setupContentProvider(PicassoProvider::class.java) // Beranda's pictures, under the drawer
        /**
         * Reading the lazy value registers the layers the first time only; later reads do nothing.
         */
        testSite
        /**
         * commit() writes the latitude and longitude before the screen opens. They are stored as
         * strings, and the add-place test compares the form's latitude to the same text.
         */
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("latitude", JAKARTA_LAT).putString("longitude", JAKARTA_LNG).commit()
    }

    private fun served(): List<Served> {
        // Fetched with a plain OkHttp client so the test sees the file the map loads; a missing
        // body fails on !!.
        val body = OkHttpClient().newCall(Request.Builder().url("https://places.example/apimap.geojson").build()).execute().body!!.string()
        val features = JSONObject(body).getJSONArray("features")
        return (0 until features.length()).map {
            val f = features.getJSONObject(it)
            val p = f.getJSONObject("properties")
            val c = f.getJSONObject("geometry").getJSONArray("coordinates")
            // GeoJSON lists coordinates as longitude then latitude, so index 1 is latitude and
            // index 0 is longitude. optString keeps a place that lacks alamat, tipe or url instead
            // of throwing.
            Served(p.getString("name"), p.optString("alamat"), p.optString("tipe"), p.optString("url"), c.getDouble(1), c.getDouble(0))
        }
    }

    private fun openMapFromDrawer(): Pair<MainActivity, MapsFragment> {
        val activity = AppDriver.startMain()
        AppDriver.openDrawerEntry(activity, "Majelis Ilmu & Sekolah")
        val maps = AppDriver.shownPage(activity) as MapsFragment
        // Waits for both the sheet and at least one drawn marker, since each can be ready before
        // the other.
        AppDriver.until("the sheet and the markers") { sheet(maps) != null && dots(maps).isNotEmpty() }
        return activity to maps
    }

    private fun sheet(maps: MapsFragment): View? =
        maps.childFragmentManager.fragments.filterIsInstance<BottomDialogPlaces>().lastOrNull { it.isResumed }?.view

    private fun sheetNames(maps: MapsFragment): List<String> {
        val list = sheet(maps)!!.findViewById<RecyclerView>(R.id.recyclerView)
        // Reads only the rows the RecyclerView has laid out as children, which is the top of the
        // sheet and not every place.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    private fun mapView(maps: MapsFragment): MapView = maps.requireView().findViewById(R.id.map)

    /** Draws the map as the screen does; the last marker drawn at a spot is the one seen there. */
    private fun drawMap(maps: MapsFragment): Canvas {
        val map = mapView(maps)
        // A fresh bitmap the size of the MapView. In legacy graphics mode the shadow canvas
        // records each draw call for dots() and drawnTexts().
        val canvas = Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888))
        map.draw(canvas)
        return canvas
    }

    private fun dots(maps: MapsFragment): List<Dot> {
        val canvas = shadowOf(drawMap(maps))
        // Keyed by center, so a marker drawn twice at one point counts once and the later draw
        // decides its color. LinkedHashMap keeps the order of first drawing.
        val seen = LinkedHashMap<Pair<Float, Float>, Dot>()
        for (i in 0 until canvas.circlePaintHistoryCount) {
            val c = canvas.getDrawnCircle(i)
            val hsv = FloatArray(3).also { Color.colorToHSV(c.paint.color, it) }
            // A hue from 15 to 45 degrees counts as orange and any other hue as red: a color of
            // hue 30 is orange, and one of hue 0 is red.
            seen[c.centerX to c.centerY] = Dot(c.centerX, c.centerY, hsv[0] in 15f..45f)
        }
        return seen.values.toList()
    }

    private fun drawnTexts(maps: MapsFragment): List<String> {
        val canvas = shadowOf(drawMap(maps))
        return (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it).text.toString() }
    }

    /**
     * A marker is in view when its center lies inside the MapView's bounds, edges included.
     */
    private fun inView(maps: MapsFragment, dot: Dot) = mapView(maps).let { dot.x in 0f..it.width.toFloat() && dot.y in 0f..it.height.toFloat() }

    private fun tap(view: View, x: Float, y: Float) {
        // Down and up at one point, 50 ms apart, make a tap rather than a drag or a long press;
        // idle then runs what the tap posted.
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        AppDriver.idle()
    }

    private fun shownDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Taps "pilih daerah", searches the city and picks the one match; the sheet comes back sorted from it. */
    private fun pickCity(maps: MapsFragment, query: String, city: String) {
        sheet(maps)!!.findViewById<Button>(R.id.btn_pilih_daerah).performClick()
        AppDriver.idle()
        val dialog = shownDialog()
        val list = dialog.findViewById<ListView>(R.id.listView)
        // The unfiltered city list must hold more than 40 entries before the search narrows it.
        assertTrue(list.adapter.count > 40)
        dialog.findViewById<SearchView>(R.id.searchView).setQuery(query, false)
        // Filtering can land later, so the test waits until exactly one city is left.
        AppDriver.until("the search filters the cities") { list.adapter.count == 1 }
        assertEquals(city, list.adapter.getItem(0))
        shadowOf(list).performItemClick(0)
        // The sheet's pick button shows the chosen city once the re-sorted sheet is in place.
        AppDriver.until("the sheet from $city") { sheet(maps)?.findViewById<Button>(R.id.btn_pilih_daerah)?.text == city }
    }

    @Test
    fun drawerOpensTheMapAfterAskingForLocationWithRedMasjidAndOrangeSekolahMarkersInView() {
        val activity = AppDriver.startMain()
        // Denied at first, so opening the map has to request the permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AppDriver.openDrawerEntry(activity, "Majelis Ilmu & Sekolah")
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Delivers the grant by calling onRequestPermissionsResult directly with the recorded
        // request code, as the system would after the user allows it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppDriver.idle()
        val maps = AppDriver.shownPage(activity) as MapsFragment

        val places = served()
        // Waits until one marker per served place has been drawn.
        AppDriver.until("a marker for each place") { dots(maps).size == places.size }
        val dots = dots(maps)
        // Places of tipe sekolah must be the orange dots and masjid places the red ones; a place
        // of any other tipe falls in neither count.
        assertEquals(places.count { it.tipe == "sekolah" }, dots.count { it.orange })
        assertEquals(places.count { it.tipe == "masjid" }, dots.count { !it.orange })
        // the camera fits them: all in view, spread over most of its width
        val width = mapView(maps).width
        assertTrue(dots.all { inView(maps, it) })
        // Spread over more than half the map's width: at 360dp on xxhdpi the map is 1080 px wide,
        // so more than 540 px.
        assertTrue(dots.maxOf { it.x } - dots.minOf { it.x } > width / 2)
    }

    @Test
    fun aMarkersInfoWindowOpensItsDialogWhoseLinkOpensAndWhoseRouteNeedsAMapsApp() {
        val (activity, maps) = openMapFromDrawer()
        // The northernmost place has the greatest latitude and is drawn highest on screen, so it
        // is the dot with the smallest y.
        val north = served().maxBy { it.lat }
        val dot = dots(maps).minBy { it.y }
        tap(mapView(maps), dot.x, dot.y) // the info window
        // The info window is drawn onto the map, so its title is among the drawn texts.
        assertTrue(north.name in drawnTexts(maps))
        tap(mapView(maps), dot.x, dot.y) // a tap on it
        var dialog = shownDialog()
        assertEquals(north.name, dialog.findViewById<TextView>(R.id.nama).text.toString())
        assertEquals(north.alamat, dialog.findViewById<TextView>(R.id.alamat).text.toString())
        // createdFromResId reports which drawable resource built the icon, and for this place it
        // must be the mosque icon.
        assertEquals(R.drawable.ic_mosque_new, shadowOf(dialog.findViewById<ImageView>(R.id.icon).drawable).createdFromResId)

        val browser = ComponentName("browser.example", "browser.example.Browser")
        // Registers an activity that handles https VIEW intents, so the link has somewhere to
        // resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        dialog.findViewById<View>(R.id.url).performClick()
        AppDriver.idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(north.url, opened.dataString)
        // Opening the link also dismisses the dialog.
        assertFalse(dialog.isShowing)

        tap(mapView(maps), dot.x, dot.y)
        dialog = shownDialog()
        // With activity checks on, starting an intent that nothing resolves throws; the route tap
        // must then show the toast and close the dialog.
        shadowOf(app).checkActivities(true) // no maps app here
        dialog.findViewById<View>(R.id.rute).performClick()
        AppDriver.idle()
        assertEquals("Aplikasi Google Maps tidak ditemukan", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theSheetListsPlacesByDistanceMovesTheMapAndResortsFromACityOrALocationFix() {
        val (_, maps) = openMapFromDrawer()
        val places = served()
        // The expected order of places by distance from the saved Jakarta position, with the
        // preference strings converted to degrees.
        val fromJakarta = places.sortedBy { it.distanceFrom(JAKARTA_LAT.toDouble(), JAKARTA_LNG.toDouble()) }.map { it.name }
        val shown = sheetNames(maps)
        assertTrue(shown.size >= 3)
        // Only the laid-out rows are compared, against the same number of nearest places.
        assertEquals(fromJakarta.take(shown.size), shown)

        // a tap moves the map there and opens the place's info window
        val list = sheet(maps)!!.findViewById<RecyclerView>(R.id.recyclerView)
        // Tapping the third row (index 2) moves the camera to that place, so fewer markers stay in
        // view than the full set.
        list.getChildAt(2).performClick()
        AppDriver.idle()
        assertTrue(shown[2] in drawnTexts(maps))
        assertTrue(dots(maps).count { inView(maps, it) } < places.size)

        pickCity(maps, "Bandu", "Bandung")
        // From the picked city's coordinates, the nearest served place must now come first.
        assertEquals(places.minBy { it.distanceFrom(-6.9175, 107.6191) }.name, sheetNames(maps)[0])

        val gps = app.getSystemService(LocationManager::class.java)
        // The GPS provider is enabled before reload so the screen can ask for a fix, which the
        // simulated location then supplies.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        sheet(maps)!!.findViewById<ImageButton>(R.id.btn_reload).performClick()
        AppDriver.idle()
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -7.2575; longitude = 112.7521; time = System.currentTimeMillis()
        })
        // After the fix, the button reads the current-location label and the place nearest the fix
        // comes first.
        AppDriver.until("the sheet from the fix") { sheet(maps)?.findViewById<Button>(R.id.btn_pilih_daerah)?.text == "Lokasi saat ini" }
        assertEquals(places.minBy { it.distanceFrom(-7.2575, 112.7521) }.name, sheetNames(maps)[0])
    }

    @Test
    fun menuAllAlternatesAndAddShowsTheRulesThenAddPlaceWhosePlaceTheListShows() {
        val (activity, maps) = openMapFromDrawer()
        val all = served().size
        shadowOf(activity).clickMenuItem(R.id.all) // to the user's place
        AppDriver.idle()
        // Zoomed to the user's place, not every marker fits in view.
        assertTrue(dots(maps).count { inView(maps, it) } < all)
        val sheetBefore = sheet(maps)
        shadowOf(activity).clickMenuItem(R.id.all) // to all places, with the sheet again
        // The second press replaces the sheet, so the test waits for a resumed sheet that is a
        // different view from before.
        AppDriver.until("the sheet again") { sheet(maps).let { it != null && it !== sheetBefore } }
        assertEquals(all, dots(maps).count { inView(maps, it) })

        shadowOf(activity).clickMenuItem(R.id.add)
        AppDriver.idle()
        val rules = shownDialog() as AlertDialog
        // The rules dialog is a platform AlertDialog whose message starts with the rules heading.
        assertTrue(rules.findViewById<TextView>(android.R.id.message).text.startsWith("Ketentuan"))
        rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        // Accepting starts HolderActivity with the add-place form, built here from the recorded
        // intent.
        val intent = shadowOf(activity).nextStartedActivity
        val holder = Robolectric.buildActivity(HolderActivity::class.java, intent).setup().get()
        AppDriver.idle()
        // nanoTime makes the name unique, so single() finds only this place even if the served
        // file already holds places added by earlier runs.
        val name = "Masjid Uji ${System.nanoTime()}"
        holder.findViewById<EditText>(R.id.place_nama).setText(name)
        holder.findViewById<EditText>(R.id.place_alamat).setText("Jl. Uji No. 1, Jakarta")
        holder.findViewById<RadioButton>(R.id.place_sekolah).performClick()
        // the form starts from the saved place: Jakarta
        assertEquals(JAKARTA_LAT, holder.findViewById<EditText>(R.id.place_lat).text.toString())
        holder.findViewById<Button>(R.id.btn_kirim).performClick()
        // The form finishes its activity once sending succeeds.
        AppDriver.until("the place is sent") { holder.isFinishing }
        assertEquals("Lokasi terkirim, terima kasih", ShadowToast.getTextOfLatestToast())

        // The served file now holds the new place with the tipe chosen on the form.
        val added = served().single { it.name == name }
        assertEquals("sekolah", added.tipe)
        pickCity(maps, "Jakarta", "Jakarta")
        // The new place sits at the saved Jakarta position, so it is nearest from Jakarta and
        // sorts first.
        assertEquals(name, sheetNames(maps)[0])
    }

    @Test
    fun anEmptyGeoJsonFileShowsAnEmptyMapAndTheSheetWithoutACrash() {
        val crashes = mutableListOf<Throwable>() // an uncaught exception on any thread ends the app
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from any thread under the list's lock. The previous handler
        // is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            // Opens the map on its own in HolderActivity with the empty layer's address.
            val holder = AppDriver.startHolder(MapsFragment::class.java, "maps", "https://places.example/empty.geojson")
            val maps = AppDriver.holderScreen(holder) as MapsFragment
            AppDriver.until("the sheet") { sheet(maps) != null }
            repeat(10) { AppDriver.idleFor(100); Thread.sleep(50) } // the layer's load ends too
            assertTrue(dots(maps).isEmpty())
            val sheetBefore = sheet(maps)
            shadowOf(holder).clickMenuItem(R.id.all)
            shadowOf(holder).clickMenuItem(R.id.all) // all places of an empty layer: the sheet alone
            AppDriver.until("the sheet again") { sheet(maps).let { it != null && it !== sheetBefore } }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Checked after the handler is restored, so a crash on any thread fails the test and shows
        // its exception.
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun aPlaceWithoutTipeOrWithANullOneOpensItsDialogWithTheSchoolIcon() {
        // Each layer holds one place named as in testSite at the same point: one has no tipe key,
        // the other has tipe and url set to null.
        for (layer in listOf("notipe", "nulltipe")) {
            val holder = AppDriver.startHolder(MapsFragment::class.java, "maps", "https://places.example/$layer.geojson")
            val maps = AppDriver.holderScreen(holder) as MapsFragment
            AppDriver.until("the marker") { sheet(maps) != null && dots(maps).isNotEmpty() }
            // single() fails unless the layer drew exactly one marker.
            val dot = dots(maps).single()
            // The first tap opens the info window, and the second, on it, opens the dialog.
            tap(mapView(maps), dot.x, dot.y)
            tap(mapView(maps), dot.x, dot.y)
            val dialog = shownDialog()
            assertEquals("Tanpa Tipe", dialog.findViewById<TextView>(R.id.nama).text.toString())
            // With no tipe the place gets the school icon, and with no url the link view is
            // hidden.
            assertEquals(R.drawable.ic_school80dp, shadowOf(dialog.findViewById<ImageView>(R.id.icon).drawable).createdFromResId)
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.url).visibility)
        }
    }

    @Test
    fun reloadWithoutTheLocationPermissionSaysSoInsteadOfLoadingForever() {
        val (_, maps) = openMapFromDrawer()
        // The permission is withdrawn after the map has loaded, so only the reload meets the
        // denial.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        sheet(maps)!!.findViewById<ImageButton>(R.id.btn_reload).performClick()
        AppDriver.idle()
        assertEquals(app.getString(R.string.permissions_required), ShadowToast.getTextOfLatestToast())
        // No progress dialog may stay showing, which would leave the screen loading with no end.
        assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
    }

    @Test
    fun aRecreatedScreenShowsOneSheetWithThePlaces() {
        // Permissions and providers are set up by hand because MainActivity is built directly
        // here, which keeps its controller for recreate().
        AppDriver.grantAll()
        AppDriver.startProviders()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppDriver.idle()
        AppDriver.openDrawerEntry(main.get(), "Majelis Ilmu & Sekolah")
        AppDriver.until("the sheet") { (AppDriver.shownPage(main.get()) as? MapsFragment)?.let { sheet(it) } != null }
        // Recreation rebuilds the activity and its fragments, and the test then waits for a sheet
        // with rows.
        main.recreate()
        AppDriver.until("the sheet again") {
            (AppDriver.shownPage(main.get()) as? MapsFragment)?.let { sheet(it) != null && sheetNames(it).isNotEmpty() } == true
        }
        val maps = AppDriver.shownPage(main.get()) as MapsFragment
        // The extra time lets a late sheet be added before the count; exactly one
        // BottomDialogPlaces must remain.
        AppDriver.idleFor(500)
        assertEquals(1, maps.childFragmentManager.fragments.filterIsInstance<BottomDialogPlaces>().size)
    }

    companion object {
        /**
         * Kept as strings because setUp writes them as preference strings and the form's latitude
         * field is compared as text.
         */
        const val JAKARTA_LAT = "-6.2000"
        const val JAKARTA_LNG = "106.8167"

        /** Layers the served file has no case of: an empty one, and a place without tipe or with a null one. */
        private val testSite by lazy {
            // Only these three paths get a body from this block; every other path gets null.
            StandInServer.site("places.example") { request ->
                when (request.path) {
                    "/empty.geojson" -> StandInServer.Response.json("""{"type":"FeatureCollection","features":[]}""")
                    "/notipe.geojson" -> StandInServer.Response.json("""{"type":"FeatureCollection","features":[{"type":"Feature",""" +
                        """"geometry":{"type":"Point","coordinates":[106.8,-6.2]},"properties":{"name":"Tanpa Tipe","alamat":"Jl. Uji"}}]}""")
                    "/nulltipe.geojson" -> StandInServer.Response.json("""{"type":"FeatureCollection","features":[{"type":"Feature",""" +
                        """"geometry":{"type":"Point","coordinates":[106.8,-6.2]},"properties":{"name":"Tanpa Tipe","tipe":null,"url":null}}]}""")
                    else -> null
                }
            }
        }
    }
}
