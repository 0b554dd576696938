/*
 * Drives FragmentSholat and the screens it opens through Robolectric: the day's list with the
 * current prayer marked, choosing a city or typing coordinates, per-prayer corrections reaching
 * the widget, the location permission and GPS paths, and the qibla compass under simulated
 * sensors. The place and device clock are set through PrayerPlace and the default shared
 * preferences, which the screens read when opened, so each test writes preferences before calling
 * open(). setUp clears the alarm database singleton and lets exact alarms be scheduled. The dialog
 * helpers act on the latest AlertDialog and then idle, so its effects land before the asserts.
 */
package com.talderix.hijrahapp.providers.qibla

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.launch
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.alarm.data.DatabaseHelper
import com.talderix.hijrahapp.providers.calendar.HijriCalendarDate
import com.talderix.hijrahapp.providers.qibla.gps.GetGpsFragmentNew
import com.talderix.hijrahapp.providers.widget.SholatWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import kotlin.math.atan2

/** The prayer-time screen, its place choices, the corrections, GPS and the qibla compass, as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class PrayerScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same default preferences the screens read and write, so tests set up and assert directly
     * on their keys.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        // Without this, alarms saved by an earlier test would remain, and the single() lookup of
        // the Subuh alarm below could find more than one.
        PrayerPlace.freshAlarmDatabase()
        // Lets exact alarms be granted, so the adzan scheduling checked in the GPS test is not
        // refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    private fun open(): Pair<HolderActivity, FragmentSholat> {
        // Opens the screen in a holder with an empty data string; the place comes from preferences
        // only.
        val activity = AppDriver.startHolder(FragmentSholat::class.java, "shalat", "")
        return activity to AppDriver.holderScreen(activity) as FragmentSholat
    }

    /**
     * Builds a row fresh from the adapter with no convertView, so it needs no layout and reflects
     * the adapter's current data.
     */
    private fun row(screen: FragmentSholat, position: Int): View = screen.listAdapter!!.getView(position, null, screen.listView)
    private fun name(row: View) = row.findViewById<TextView>(R.id.prayName).text.toString().trim()
    /**
     * Parses the row's time text as HH:MM into minutes since midnight.
     */
    private fun time(row: View) = PrayerPlace.minutes(row.findViewById<TextView>(R.id.time).text)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The dialog list is clicked with a null view, which suffices for the item listener; the idle
     * then lets its work finish.
     */
    private fun choose(item: Int) = latestDialog().listView.let { it.performItemClick(null, item, item.toLong()) }.also { AppDriver.idle() }
    private fun press(button: Int) = latestDialog().getButton(button).performClick().also { AppDriver.idle() }

    @Test
    fun showsTheDaysTimesInOrderWithTheCurrentOneMarkedAndFollowsTheMethod() {
        // Clock at 13:35 at a place whose solar noon is near 12:00, so Dzuhur has passed and Ashar
        // is next.
        PrayerPlace.saveWithClockAt(13 * 60 + 35)
        val (activity, screen) = open()
        // Eight rows: the six daily times, then the middle and the last third of the night.
        val rows = (0 until 8).map { row(screen, it) }
        // On Fridays the noon row is named Jum'at, decided from the same clock the screen reads.
        val noon = if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) "Jum'at" else "Dzuhur"
        assertEquals(listOf("Subuh", "Terbit", noon, "Ashar", "Maghrib", "Isya", "Tengah Malam", "Sepertiga Malam"), rows.map(::name))
        val times = rows.take(6).map(::time)
        // Sorting and removing duplicates leaves the list unchanged only if the six times strictly
        // increase.
        assertEquals(times.sorted().distinct(), times)
        // Dzuhur within 20 minutes of 12:00 confirms that the saved longitude matches the chosen
        // zone.
        assertTrue("noon near 12:00: $times", times[2] in 11 * 60 + 40..12 * 60 + 20)
        // Marking is detected by identity with the shared bold default typeface; only the next
        // prayer's row may use it.
        val bold = rows.indices.filter { rows[it].findViewById<TextView>(R.id.prayName).typeface === Typeface.defaultFromStyle(Typeface.BOLD) }
        assertEquals("Ashar is next at 13:35", listOf(3), bold)
        assertEquals("Menuju waktu Ashar", activity.findViewById<TextView>(R.id.ket).text)
        assertEquals("Tempat Uji", activity.findViewById<TextView>(R.id.lokasi).text)
        // The date line must end with the Hijri date from HijriCalendarDate at offset 0, followed
        // by H.
        assertTrue(activity.findViewById<TextView>(R.id.tanggal).text.endsWith(", ${HijriCalendarDate.getSimpleDate(Calendar.getInstance(), 0)}H"))

        // Umm al-Qura (method 1 in the settings) puts Isya 90 minutes after Maghrib.
        prefs.edit().putString("metodeshalatsetting", "1").commit()
        // Reopened so the screen reads the new method; rows 4 and 5 are Maghrib and Isya.
        val (_, again) = open()
        assertEquals(90, time(row(again, 5)) - time(row(again, 4)))
    }

    @Test
    fun aCityChoiceSavesThePlaceAndTheCoordinateEntryRefusesABadNumber() {
        PrayerPlace.save("-6.2", "106.8", "Jakarta")
        // koreksishalat3 is the Ashar correction, seeded with 7 so the reset on a new place can be
        // seen.
        prefs.edit().putInt("koreksishalat3", 7).commit()
        val (activity, screen) = open()
        // The manual-place menu lists coordinate entry first; the city picked with index 2 is
        // expected to be Medan.
        shadowOf(activity).clickMenuItem(R.id.manual)
        choose(2)
        assertEquals(listOf("3.5952", "98.6722", "Medan"), listOf("latitude", "longitude", "alamatv2").map { prefs.getString(it, null) })
        // idsetlokasi2 keeps the index of the chosen list entry.
        assertEquals(2, prefs.getInt("idsetlokasi2", -1))
        assertEquals("a new place resets the corrections", 0, prefs.getInt("koreksishalat3", 7))
        // A row is built before the header is read, and by then the place label must show the new
        // city.
        row(screen, 0)
        assertEquals("Medan", activity.findViewById<TextView>(R.id.lokasi).text)

        shadowOf(activity).clickMenuItem(R.id.manual)
        // Entry 0 opens a free-text dialog for a latitude, longitude pair.
        choose(0)
        val entry = latestDialog()
        val input = AppDriver.views(entry.window!!.decorView).filterIsInstance<EditText>().first()
        // A non-numeric latitude must be refused with a toast and leave the saved place at Medan.
        input.setText("utara, 106.8")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Koordinat GPS tidak valid", ShadowToast.getTextOfLatestToast())
        assertEquals("3.5952", prefs.getString("latitude", null))

        // A good entry moves the adzan to the entered place's times.
        shadowOf(activity).clickMenuItem(R.id.manual)
        choose(0)
        // A valid pair, separated by a comma as the parser expects.
        AppDriver.views(latestDialog().window!!.decorView).filterIsInstance<EditText>().first().setText("-7.8, 110.4")
        press(DialogInterface.BUTTON_POSITIVE)
        // Exactly one Subuh alarm must exist; its label holds the time after the Saatnya Subuh
        // prefix, up to a > character.
        val subuh = DatabaseHelper.getInstance(app).alarms.single { it.label!!.startsWith("Saatnya Subuh ") }.label!!
        // That time must equal the Subuh row now shown, so the alarm follows the newly entered
        // place.
        assertEquals(time(row(screen, 0)), PrayerPlace.minutes(subuh.removePrefix("Saatnya Subuh ").substringBefore(">")))
    }

    @Test
    fun aCorrectionMovesThatPrayerOnTheScreenAndTheWidget() {
        PrayerPlace.saveWithClockAt(13 * 60 + 35)
        // koreksishalat2 is the Dzuhur correction; starting it at 0 makes the screen and the
        // widget agree before the change.
        prefs.edit().putInt("koreksishalat2", 0).commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Creates a prayer widget instance whose views are read again after each update.
        val widget = widgets.createWidget(SholatWidgetProvider::class.java, R.layout.widget_waktu_sholat)
        fun widgetDzuhur() = PrayerPlace.minutes(widgets.getViewFor(widget).findViewById<TextView>(R.id.duhrTime).text)
        val (_, screen) = open()
        val dzuhur = time(row(screen, 2))
        // Before any correction the widget and the screen show the same Dzuhur.
        assertEquals(dzuhur, widgetDzuhur())

        // The Dzuhur row's options end with "Koreksi waktu shalat", which opens the corrections.
        screen.listView.performItemClick(row(screen, 2), 2, 2)
        choose(5)
        // The corrections option starts HolderActivity showing KoreksiFragment, in which list row
        // 1 is Dzuhur.
        val list = (AppDriver.holderScreen(openStarted(HolderActivity::class.java)) as KoreksiFragment).listView
        val dzuhurRow = list.adapter.getView(1, null, list)
        assertEquals("Dzuhur", dzuhurRow.findViewById<TextView>(R.id.shalat).text)
        val bar = dzuhurRow.findViewById<SeekBar>(R.id.koreksi)
        // The bar's midpoint 50 means no correction, so progress 53 stands for +3 minutes.
        assertEquals(50, bar.progress)
        bar.progress = 53
        // Only the finger-lift callback is fired, and that is where the correction gets saved.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        AppDriver.idle()
        // Robolectric hands an explicit broadcast to every receiver of its action (the search widget too): let the
        // prayer widget take the update last, as it alone would on a device.
        SholatWidgetProvider().onReceive(app, shadowOf(app).broadcastIntents.last { it.component?.className == SholatWidgetProvider::class.java.name })

        // 53 − 50 = 3 minutes, stored under koreksishalat2.
        assertEquals(3, prefs.getInt("koreksishalat2", 0))
        // After the broadcast above, the widget's Dzuhur has moved by the same 3 minutes.
        assertEquals(dzuhur + 3, widgetDzuhur())
        // Touching a bar and lifting it without a move keeps the correction.
        val untouched = list.adapter.getView(1, null, list).findViewById<SeekBar>(R.id.koreksi)
        shadowOf(untouched).onSeekBarChangeListener.onStopTrackingTouch(untouched)
        assertEquals(3, prefs.getInt("koreksishalat2", 0))
        // A freshly opened screen also shows Dzuhur 3 minutes later.
        assertEquals(dzuhur + 3, time(row(open().second, 2)))
    }

    @Test
    fun gpsSavesTheFixAndADeniedPermissionShowsItsText() {
        // With no place the screen asks for location; "Izinkan" opens the GPS screen.
        AppDriver.startHolder(FragmentSholat::class.java)
        // Both location permissions are denied up front, so the request the GPS screen makes will
        // be refused.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Presses the positive button of the location prompt shown when no place is saved.
        press(DialogInterface.BUTTON_POSITIVE)
        val denied = openStarted(HolderActivity::class.java)
        // Robolectric only records the request, so the refusal is delivered by hand, with one
        // PERMISSION_DENIED for each requested permission.
        val request = shadowOf(denied).lastRequestedPermission
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        AppDriver.idle()
        assertEquals("Akses lokasi dibutuhkan untuk menghitung waktu shalat.", denied.findViewById<TextView>(R.id.locationText).text)
        // Opened again after that refusal, the screen gives its reason and asks once more.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        // Relaunches HolderActivity with the same intent, now with the rationale flag set for fine
        // location.
        val again = launch(HolderActivity::class.java, denied.intent)
        assertEquals("Aplikasi memerlukan akses lokasi untuk menentukan arah kiblat.", again.findViewById<TextView>(R.id.locationText).text)
        // A non-null last request shows the screen asked again.
        assertTrue("asked again", shadowOf(again).lastRequestedPermission != null)

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Only the network provider is enabled, and the simulated fix below comes from it.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val gps = AppDriver.startHolder(GetGpsFragmentNew::class.java)
        // A fix at Jakarta with 20 m accuracy, stamped with both clocks' current readings so its
        // age reads as zero.
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = -6.2; longitude = 106.8; accuracy = 20f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        var waited = 0
        // Polls at most 100 times, sleeping 20 ms and idling 20 ms each round, roughly 4 s in all;
        // the real sleep gives background threads time to save the fix.
        while (prefs.getString("latitude", null) == null && waited++ < 100) { Thread.sleep(20); AppDriver.idleFor(20) }
        assertEquals(listOf("-6.2", "106.8"), listOf("latitude", "longitude").map { prefs.getString(it, null) })
        // Saving a GPS fix sets the Dzuhur correction to 1.
        assertEquals(1, prefs.getInt("koreksishalat2", 0))
        // The adzan counts as scheduled when some alarm carries AlarmClockInfo, as alarms set
        // through setAlarmClock do.
        assertTrue("the adzan is set for the place", shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
            .scheduledAlarms.any { it.alarmClockInfo != null })
        // The GPS screen finishes itself once the place is saved.
        assertTrue(gps.isFinishing)
    }

    @Test
    fun theCompassShowsTheQiblaFromJakartaAndTurnsWithTheSensors() {
        PrayerPlace.save("-6.2", "106.8", "Jakarta")
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Both an accelerometer and a magnetometer are registered, so the compass finds the pair
        // it listens to.
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        sensors.addSensor(gravity)
        sensors.addSensor(magnetic)
        val (activity, _) = open()
        shadowOf(activity).clickMenuItem(R.id.qibla)
        // The qibla menu item starts CompassActivity, which is built from that started intent.
        val compass = Robolectric.buildActivity(CompassActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // 295° is Jakarta's qibla bearing, which PrayerTimesTest pins at 295.15.
        assertEquals("295\u00b0", compass.findViewById<TextView>(R.id.derajat).text)
        // The distance must read as a four-digit number of kilometres starting with 79.
        assertTrue(compass.findViewById<TextView>(R.id.jarak).text.matches(Regex("Jarak ke Ka'bah \u00b1 79\\d\\dKM")))

        // Lying flat with its top towards the east: the dial turns 90 degrees back so that its north points north.
        repeat(30) {
            // Gravity on z alone means the device lies flat; the magnetic reading's horizontal
            // part lies along −x with none on y. The pair is sent 30 times before any angle is
            // read.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 0f, 9.81f)).build())
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, floatArrayOf(-20f, 0f, -30f)).build())
        }
        // Reads the rotation an ImageView's current animation reaches at time [at] ms. The
        // animation is initialized at 100×100, stepped at 0 and then at [at], and the angle comes
        // from the matrix as atan2(skew-y, scale-x) in degrees, between −180 and 180.
        fun angle(id: Int, at: Long = 10_000): Double {
            val turn = compass.findViewById<ImageView>(id).animation
            turn.initialize(100, 100, 100, 100)
            val end = Transformation()
            // The first call, at time 0, fixes the animation's start, so the second call is
            // measured from it.
            turn.getTransformation(0, end)
            turn.getTransformation(at, end)
            val v = FloatArray(9).also { end.matrix.getValues(it) }
            return Math.toDegrees(atan2(v[Matrix.MSKEW_Y].toDouble(), v[Matrix.MSCALE_X].toDouble()))
        }
        // The dial ends at −90°, i.e. turned 90° anticlockwise.
        assertEquals(-90.0, angle(R.id.dial), 1.0)
        // the arrow rests on the qibla: 295 degrees from north, so 205 degrees clockwise from the screen's up
        assertEquals(View.VISIBLE, compass.findViewById<ImageView>(R.id.qibla_indicator).visibility)
        // The arrow's expected angle is the saved qibla bearing minus the dial's 90°, folded into
        // −180..180: (295.15 − 90 + 180) % 360 − 180 = −154.85.
        assertEquals((prefs.getFloat("kiblat_derajat", 0f) - 90.0 + 180) % 360 - 180, angle(R.id.qibla_indicator), 1.0)

        // Turning towards the north, the arrow's turn starts from the same heading as the dial's.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, floatArrayOf(0f, 40f, -30f)).build())
        // At time 0 both new animations are at their start, so the arrow minus the dial, taken mod
        // 360, must equal the qibla bearing.
        assertEquals(prefs.getFloat("kiblat_derajat", 0f).toDouble(), (angle(R.id.qibla_indicator, 0) - angle(R.id.dial, 0)).mod(360.0), 0.5)

        // Without Google Maps the nearby-mosque search says so instead of closing the app.
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes starting an intent that resolves to nothing throw, so with
        // no maps app the mosque search must catch it and show a toast.
        shadowOf(activity).clickMenuItem(R.id.mosque)
        assertEquals("Google Maps tidak ditemukan", ShadowToast.getTextOfLatestToast())
    }
}
