/*
 * Shows today's prayer schedule for a saved location as an eight-row list, with a status line
 * telling how far the current minute is from the nearest time and a bold marker on that time's
 * row. Coordinates and per-time settings live in default SharedPreferences. updatetime turns them
 * into PrayerTimes and SunnahTimes, minute-of-day integers and HH:mm strings, and PrayAdapter
 * reads these for every row. updatetime does nothing until isgetlatitude is true, which the
 * location picker or the adapter sets once non-"0" coordinates are stored. Changing the location
 * or an alarm choice reschedules the adhan through AdzanScheduler, and leaving the screen or
 * saving a location sends a widget update broadcast.
 */
package com.talderix.hijrahapp.providers.qibla

import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.ListFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager

import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.calendar.HijriCalendarDate
import com.talderix.hijrahapp.providers.qibla.data.DateComponents
import com.talderix.hijrahapp.providers.qibla.gps.GetGpsFragmentNew
import com.talderix.hijrahapp.providers.widget.SholatWidgetProvider
import com.talderix.hijrahapp.util.AdzanScheduler

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class FragmentSholat : ListFragment(), DefaultLifecycleObserver {

    /**
     * Captured once in the lifecycle onCreate callback; the adapter formats today's weekday name
     * from it, so it does not advance while the fragment lives.
     */
    private lateinit var date: Date

    /**
     * Coordinates as stored strings; the value "0" in either means no location has been saved yet.
     */
    private lateinit var latitude: String
    private lateinit var longitude: String
    /**
     * Set as the ListFragment's adapter; each notifyDataSetChanged call redraws all eight rows.
     */
    private val mAdapter: PrayAdapter = PrayAdapter()
    /**
     * tanggal shows the weekday and Hijri date, lokasi the saved place name, and ket and ket2 the
     * two lines of the status message that updatetime writes.
     */
    private lateinit var tanggal: TextView
    lateinit var lokasi: TextView
    private lateinit var ket: TextView
    private lateinit var ket2: TextView
    /**
     * Dialog for the per-time alarm choice; it is kept here so the choice listener can dismiss it
     * after a pick.
     */
    private var alert: AlertDialog? = null

    private lateinit var prefs: SharedPreferences

    /**
     * Gate for updatetime: while false it returns at once and prayerTimes may still be unassigned,
     * so the calls in onResume and onListItemClick check it before passing prayerTimes on.
     */
    private var isgetlatitude = false

    /**
     * Calendar for the same instant as date; passed to HijriCalendarDate.getSimpleDate for the
     * Hijri day.
     */
    private lateinit var now: Calendar

    /**
     * Reassigned by each updatetime run that passes the gate; sunnahTimes is built from
     * prayerTimes.
     */
    private lateinit var prayerTimes: PrayerTimes
    private lateinit var sunnahTimes: SunnahTimes

    /**
     * t is the current time and the other fields are the computed times, each as minutes since
     * local midnight (hour * 60 + minute, 0 to 1439); every comparison uses these integers with no
     * wrap past midnight.
     */
    private var t: Int = 0
    private var tfajr: Int = 0
    private var tsunrise: Int = 0
    private var tdhur: Int = 0
    private var tasr: Int = 0
    private var tmaghrib: Int = 0
    private var tisha: Int = 0

    /**
     * Middle of the night and last third of the night from SunnahTimes, in the same minute-of-day
     * form.
     */
    private var tengahmalam: Int = 0
    private var sepertigamalam: Int = 0

    /**
     * Eight HH:mm strings in row order: fajr, sunrise, dhuhr, asr, maghrib, isha, middle of the
     * night, last third of the night.
     */
    private lateinit var waktushalat2: Array<String>

    /**
     * True when the device day at lifecycle onCreate is Friday; it swaps the name of row 2 and the
     * dhuhr status texts.
     */
    private var isjumat: Boolean = false

    // Extension for Kotlinx DateTime Instant
    private fun Instant.asDate(): Date = Date(this.toEpochMilliseconds())

    /**
     * Registers for the host activity's lifecycle so the setup in onCreate(owner) runs when the
     * activity reaches its created state.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.lifecycle?.addObserver(this)
    }

    /**
     * Runs once, because the observer is removed at the start. It loads the five time corrections
     * into Config, notes whether it is Friday and sets t from the clock. It then either calls
     * updatetime, which returns at once unless isgetlatitude is already true, or, with no saved
     * coordinates, fills eight "00:00" placeholders and shows the location prompt.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onCreate(owner)
        activity?.lifecycle?.removeObserver(this)
        listAdapter = mAdapter

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Keys koreksishalat0, 2, 3, 4 and 5 use the row indices of Subuh, Zuhur, Ashar, Maghrib
        // and Isya; index 1 is the sunrise row and has no key. Zuhur defaults to 1, the others to
        // 0.
        Config.K_SUBUH = prefs.getInt("koreksishalat0", 0)
        Config.K_ZUHUR = prefs.getInt("koreksishalat2", 1)
        Config.K_ASHAR = prefs.getInt("koreksishalat3", 0)
        Config.K_MAGHRIB = prefs.getInt("koreksishalat4", 0)
        Config.K_ISYA = prefs.getInt("koreksishalat5", 0)

        isjumat = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY

        date = Date()
        now = Calendar.getInstance().apply { time = date }

        // Only a starting value; updatetime overwrites t from the clock on each run.
        t = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        latitude = prefs.getString("latitude", "0").toString()
        longitude = prefs.getString("longitude", "0").toString()

        // Only the exact string "0" counts as unset; pilihmanual stores coordinates with
        // Double.toString, which writes a zero as "0.0" and so passes this check.
        if (latitude != "0" && longitude != "0") {
            updatetime()
        } else {
            Config.isWaktushalat = true
            // Placeholder so the adapter can index all eight positions before any calculation has
            // run.
            waktushalat2 = arrayOf("00:00", "00:00", "00:00", "00:00", "00:00", "00:00", "00:00", "00:00")
            alertView()
        }
    }

    /**
     * Location prompt: the positive button opens GetGpsFragmentNew inside HolderActivity, and the
     * negative one only closes the dialog.
     */
    private fun alertView() {
        AlertDialog.Builder(requireContext())
            .setMessage("Fitur ini membutuhkan izin lokasi, perizinan ini agar bisa mengkalkulasi jadwal shalat dengan tepat sesuai dengan lokasi Antum berada.")
            .setTitle("Informasi")
            .setIcon(R.drawable.ic_info)
            .setNegativeButton("Tidak") { di, _ -> di.cancel() }
            .setPositiveButton("Izinkan") { _, _ ->
                Config.isWaktushalat = true
                HolderActivity.startActivity(requireContext(), GetGpsFragmentNew::class.java, null, null)
            }
            .show()
    }

    /**
     * Inflates the layout and keeps the four header TextViews that updatetime and the adapter
     * write into; they must exist before either of them runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activity_compass2, container, false)
        tanggal = rootView.findViewById(R.id.tanggal)
        lokasi = rootView.findViewById(R.id.lokasi)
        ket = rootView.findViewById(R.id.ket)
        ket2 = rootView.findViewById(R.id.ket2)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.viewer5, menu)
    }

    /**
     * Each return to the screen redraws the rows and calls updatetime, which does its work only if
     * its gate is open. The adhan is rescheduled only when isgetlatitude is true, because only
     * then has prayerTimes been assigned.
     */
    override fun onResume() {
        super<ListFragment>.onResume()
        mAdapter.notifyDataSetChanged()
        updatetime()
        if (isgetlatitude) {
            AdzanScheduler.setAdzan(requireContext(), Config.isPria, prayerTimes, prefs)
        }
    }

    /**
     * On leaving the screen, sends ACTION_APPWIDGET_UPDATE with every widget id of
     * SholatWidgetProvider, so placed widgets of that provider receive an update request.
     */
    override fun onPause() {
        super<ListFragment>.onPause()
        val intent = Intent(context, SholatWidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(requireContext(), SholatWidgetProvider::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        requireContext().sendBroadcast(intent)
    }

    /**
     * Great-circle distance by the spherical law of cosines from (lat1, lon1) to the fixed point
     * lat2/lon2, stored in prefs under "jarak" as display text. The arc in degrees times 60 gives
     * nautical miles, times 1.1515 gives statute miles, and dividing by 0.62137 gives kilometres.
     * For example, one degree of arc gives 60 × 1.1515 ≈ 69.09 miles ≈ 111.2 km. Identical points
     * give cos = 1, acos = 0 and "0".
     */
    private fun distance(lat1: Double, lon1: Double) {
        val lat2 = 21.4225241
        val lon2 = 39.8261818
        val theta = lon1 - lon2
        var dist = sin(deg2rad(lat1)) * sin(deg2rad(lat2)) + (cos(deg2rad(lat1)) * cos(deg2rad(lat2)) * cos(deg2rad(theta)))
        dist = acos(dist)
        dist = rad2deg(dist)
        dist = dist * 60 * 1.1515
        dist /= 0.62137
        // The pattern "0" keeps no decimals, so the distance is rounded to whole kilometres using
        // DecimalFormat's default half-even rounding.
        val desimal = DecimalFormat("0")
        val jrk = desimal.format(dist)
        prefs.edit().putString("jarak", "Jarak ke Ka'bah \u00b1 ${jrk}KM").apply()
    }

    /**
     * Every item id, known or not, is reported as handled by returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.manual -> pilihmanual()
            R.id.qibla -> startActivity(Intent(activity, CompassActivity::class.java))
            R.id.mosque -> {
                val lat = prefs.getString("latitude", "0")
                val lng = prefs.getString("longitude", "0")
                // The geo URI centres on the stored coordinates and searches for "mosque";
                // setPackage limits the intent to Google Maps, so without it only a message shows.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=mosque"))
                intent.setPackage("com.google.android.apps.maps")
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Google Maps tidak ditemukan", Toast.LENGTH_SHORT).show()
                }
            }
            // Opens the same GPS screen as the positive button of the location prompt.
            R.id.otomatis -> HolderActivity.startActivity(requireContext(), GetGpsFragmentNew::class.java, null, null)
        }
        return true
    }

    /**
     * Location picker. Entry 0 of R.array.kotadankabupaten opens a free-text coordinate dialog.
     * Any other entry takes its coordinates from R.array.latitude and R.array.longitude at the
     * same index, so the three arrays must stay aligned. The saved index "idsetlokasi2" preselects
     * the list, and its default of -1 leaves nothing checked.
     */
    private fun pilihmanual() {
        val idsetlokasi = prefs.getInt("idsetlokasi2", -1)
        val ketlatitude = resources.getStringArray(R.array.latitude)
        val ketlongitude = resources.getStringArray(R.array.longitude)
        val arrayKota = resources.getStringArray(R.array.kotadankabupaten)

        AlertDialog.Builder(requireContext())
            .setTitle("pilih input bahasa")
            .setSingleChoiceItems(arrayKota, idsetlokasi) { dialog, which ->
                if (which == 0) {
                    dialog.dismiss()
                    AlertDialog.Builder(requireContext()).apply {
                        setTitle("INPUT GPS")
                        setMessage("Input koordinat gps; [Latitude], [Longitude]\ncontoh: -6.200000, 106.816666")
                        val input = EditText(this@FragmentSholat.context).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                            )
                        }
                        setView(input)

                        setPositiveButton("SIMPAN") { d, _ ->
                            val latLong = input.text.toString().trim { it <= ' ' }
                            if (!latLong.contains(",")) {
                                Toast.makeText(this@FragmentSholat.context, "Koordinat GPS tidak valid", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }

                            // dropLastWhile removes trailing empty parts, so "5," becomes ["5"]
                            // and fails the size check; parts after the second, as in "1,2,3", are
                            // ignored.
                            val split = latLong.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (split.size < 2) {
                                Toast.makeText(this@FragmentSholat.context, "Koordinat GPS tidak valid", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            val nilaiLat: Double
                            val nilaiLong: Double

                            try {
                                nilaiLat = split[0].toDouble()
                                nilaiLong = split[1].toDouble()
                            } catch (e: NumberFormatException) {
                                Toast.makeText(this@FragmentSholat.context, "Koordinat GPS tidak valid", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }

                            // Bounds are inclusive: latitude from -90 to 90, longitude from -180
                            // to 180.
                            if (nilaiLat < -90 || nilaiLat > 90 ||
                                nilaiLong < -180 || nilaiLong > 180) {
                                Toast.makeText(this@FragmentSholat.context, "Koordinat GPS tidak valid", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }

                            // Saved with Double.toString, so a zero coordinate becomes "0.0" and
                            // is not mistaken for the unset "0" elsewhere.
                            prefs.edit().putString("latitude", nilaiLat.toString()).apply()
                            prefs.edit().putString("longitude", nilaiLong.toString()).apply()
                            prefs.edit().putString("alamatv2", "$nilaiLat, $nilaiLong").apply()
                            prefs.edit().putInt("idsetlokasi2", 0).apply()
                            
                            // A new location resets every correction to its default (Zuhur +1, the
                            // others 0), both in the Config fields and in the stored keys that the
                            // lifecycle onCreate loads from.
                            Config.K_SUBUH = 0
                            Config.K_ZUHUR = 1
                            Config.K_ASHAR = 0
                            Config.K_MAGHRIB = 0
                            Config.K_ISYA = 0
                            prefs.edit().putInt("koreksishalat0", 0).apply()
                            prefs.edit().putInt("koreksishalat2", 1).apply()
                            prefs.edit().putInt("koreksishalat3", 0).apply()
                            prefs.edit().putInt("koreksishalat4", 0).apply()
                            prefs.edit().putInt("koreksishalat5", 0).apply()

                            // isgetlatitude must be true before updatetime runs, or updatetime
                            // returns without assigning prayerTimes and the following lines would
                            // read an unset lateinit.
                            isgetlatitude = true
                            updatetime()
                            AdzanScheduler.setAdzan(requireContext(), Config.isPria, prayerTimes, prefs)
                            // Rebuilds the eight HH:mm strings the same way updatetime does, from
                            // the prayerTimes and sunnahTimes it has just assigned.
                            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                            sdf.timeZone = TimeZone.getDefault()
                            val w1 = sdf.format(prayerTimes.fajr.asDate())
                            val w2 = sdf.format(prayerTimes.sunrise.asDate())
                            val w3 = sdf.format(prayerTimes.dhuhr.asDate())
                            val w4 = sdf.format(prayerTimes.asr.asDate())
                            val w5 = sdf.format(prayerTimes.maghrib.asDate())
                            val w6 = sdf.format(prayerTimes.isha.asDate())
                            val w7 = sdf.format(sunnahTimes.middleOfTheNight.asDate())
                            val w8 = sdf.format(sunnahTimes.lastThirdOfTheNight.asDate())

                            waktushalat2 = arrayOf(w1, w2, w3, w4, w5, w6, w7, w8)
                            distance(nilaiLat, nilaiLong)

                            mAdapter.notifyDataSetChanged()
                            d.dismiss()

                            // Same widget update broadcast as in onPause, so widgets get the new
                            // location without the user leaving the screen.
                            val intent = Intent(this@FragmentSholat.context, SholatWidgetProvider::class.java).apply {
                                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                                val ids = AppWidgetManager.getInstance(this@FragmentSholat.context)
                                    .getAppWidgetIds(ComponentName(requireContext(), SholatWidgetProvider::class.java))
                                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                            }
                            requireContext().sendBroadcast(intent)
                        }
                        setNegativeButton("BATAL") { d, _ -> d.cancel() }
                    }.show()
                }

                if (which > 0) {
                    prefs.edit().putString("latitude", ketlatitude[which]).apply()
                    prefs.edit().putString("longitude", ketlongitude[which]).apply()
                    prefs.edit().putString("alamatv2", arrayKota[which]).apply()
                    prefs.edit().putInt("idsetlokasi2", which).apply()
                    
                    Config.K_SUBUH = 0
                    Config.K_ZUHUR = 1
                    Config.K_ASHAR = 0
                    Config.K_MAGHRIB = 0
                    Config.K_ISYA = 0
                    prefs.edit().putInt("koreksishalat0", 0).apply()
                    prefs.edit().putInt("koreksishalat2", 1).apply()
                    prefs.edit().putInt("koreksishalat3", 0).apply()
                    prefs.edit().putInt("koreksishalat4", 0).apply()
                    prefs.edit().putInt("koreksishalat5", 0).apply()

                    // Same order as the manual path: open the gate, recompute, then read the fresh
                    // prayerTimes. The adhan for this branch is scheduled by the shared call after
                    // it.
                    isgetlatitude = true
                    updatetime()
                    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                    sdf.timeZone = TimeZone.getDefault()
                    val w1 = sdf.format(prayerTimes.fajr.asDate())
                    val w2 = sdf.format(prayerTimes.sunrise.asDate())
                    val w3 = sdf.format(prayerTimes.dhuhr.asDate())
                    val w4 = sdf.format(prayerTimes.asr.asDate())
                    val w5 = sdf.format(prayerTimes.maghrib.asDate())
                    val w6 = sdf.format(prayerTimes.isha.asDate())
                    val w7 = sdf.format(sunnahTimes.middleOfTheNight.asDate())
                    val w8 = sdf.format(sunnahTimes.lastThirdOfTheNight.asDate())

                    waktushalat2 = arrayOf(w1, w2, w3, w4, w5, w6, w7, w8)
                    // Uses the chosen entry's coordinates directly; updatetime has already stored
                    // a distance computed from the same values in prefs.
                    distance(ketlatitude[which].toDouble(), ketlongitude[which].toDouble())

                    mAdapter.notifyDataSetChanged()
                    // Closes the city list itself; for entry 0 the list was closed before the
                    // coordinate dialog opened.
                    dialog.dismiss()

                    val intent = Intent(context, SholatWidgetProvider::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        val ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(ComponentName(requireContext(), SholatWidgetProvider::class.java))
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    }
                    requireContext().sendBroadcast(intent)
                }

                // For item 0 this runs as soon as the entry dialog opens, using whatever
                // prayerTimes already holds; the save button reschedules for the entered place.
                if (::prayerTimes.isInitialized) {
                    AdzanScheduler.setAdzan(requireContext(), Config.isPria, prayerTimes, prefs)
                }
            }.show()
    }

    /**
     * Recomputes everything from prefs and writes the status line, but only when isgetlatitude is
     * true. Order: coordinates, distance and qibla prefs, prayerTimes, minute-of-day fields,
     * sunnahTimes, HH:mm strings, t from the clock, then the status text. The first status block
     * whose window contains t sets ket and ket2 and returns.
     */
    private fun updatetime() {
        if (!isgetlatitude) return
        
        latitude = prefs.getString("latitude", "0").toString()
        longitude = prefs.getString("longitude", "0").toString()
        val nilaiLatitude = latitude.toDouble()
        val nilaiLongitude = longitude.toDouble()

        val coordinates = Coordinates(nilaiLatitude, nilaiLongitude)
        
        // Built from the current instant on each call, so the times follow the day on which the
        // call happens.
        val dateComponents = DateComponents.from(Clock.System.now())
        
        distance(nilaiLatitude, nilaiLongitude)

        // Stored as a string; the toInt call throws if it is not an integer string. Values 1 to 7
        // pick a method, with 5 and 6 both giving Karachi; 0 and any other integer fall through to
        // Singapore.
        val ketmetode = prefs.getString("metodeshalatsetting", "0")
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        sdf.timeZone = TimeZone.getDefault()

        when (ketmetode!!.toInt()) {
            1 -> {
                val params = CalculationMethod.UMM_AL_QURA.parameters
                prayerTimes = PrayerTimes(coordinates, dateComponents, params, prefs)
            }
            2 -> {
                val params = CalculationMethod.MUSLIM_WORLD_LEAGUE.parameters
                prayerTimes = PrayerTimes(coordinates, dateComponents, params, prefs)
            }
            3 -> {
                val params = CalculationMethod.NORTH_AMERICA.parameters
                prayerTimes = PrayerTimes(coordinates, dateComponents, params, prefs)
            }
            4 -> {
                val params = CalculationMethod.EGYPTIAN.parameters
                prayerTimes = PrayerTimes(coordinates, dateComponents, params, prefs)
            }
            5, 6 -> {
                val params = CalculationMethod.KARACHI.parameters
                prayerTimes = PrayerTimes(coordinates, dateComponents, params, prefs)
            }
            7 -> {
                val params = CalculationMethod.DUBAI.parameters
                prayerTimes = PrayerTimes(coordinates, dateComponents, params, prefs)
            }
            else -> {
                // Default parameters fallback
                val params = CalculationMethod.SINGAPORE.parameters
                prayerTimes = PrayerTimes(coordinates, dateComponents, params, prefs)
            }
        }

        // Saved twice: as a float and as a whole number of degrees through "%.0f", for example
        // 295.6 becomes "296" and then 296.
        val qibla = Qibla(coordinates).direction
        prefs.edit().putFloat("kiblat_derajat", qibla.toFloat()).apply()
        prefs.edit().putInt("qibladirection", String.format("%.0f", qibla).toInt()).apply()
        // Already true on this path because of the gate at the top; keeping it set matters to the
        // callers that check it afterwards.
        isgetlatitude = true

        // Convert each time to minutes since midnight
        var time = Calendar.getInstance().apply { setTime(prayerTimes.fajr.asDate()) }
        tfajr = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
        time = Calendar.getInstance().apply { setTime(prayerTimes.dhuhr.asDate()) }
        tdhur = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
        time = Calendar.getInstance().apply { setTime(prayerTimes.asr.asDate()) }
        tasr = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
        time = Calendar.getInstance().apply { setTime(prayerTimes.maghrib.asDate()) }
        tmaghrib = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
        time = Calendar.getInstance().apply { setTime(prayerTimes.isha.asDate()) }
        tisha = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
        time = Calendar.getInstance().apply { setTime(prayerTimes.sunrise.asDate()) }
        tsunrise = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)

        // Must follow the prayerTimes assignment, since SunnahTimes is built from it.
        sunnahTimes = SunnahTimes(prayerTimes)
        time = Calendar.getInstance().apply { setTime(sunnahTimes.middleOfTheNight.asDate()) }
        tengahmalam = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
        time = Calendar.getInstance().apply { setTime(sunnahTimes.lastThirdOfTheNight.asDate()) }
        sepertigamalam = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)

        val w1 = sdf.format(prayerTimes.fajr.asDate())
        val w2 = sdf.format(prayerTimes.sunrise.asDate())
        val w3 = sdf.format(prayerTimes.dhuhr.asDate())
        val w4 = sdf.format(prayerTimes.asr.asDate())
        val w5 = sdf.format(prayerTimes.maghrib.asDate())
        val w6 = sdf.format(prayerTimes.isha.asDate())
        val w7 = sdf.format(sunnahTimes.middleOfTheNight.asDate())
        val w8 = sdf.format(sunnahTimes.lastThirdOfTheNight.asDate())

        waktushalat2 = arrayOf(w1, w2, w3, w4, w5, w6, w7, w8)

        // t is refreshed here, so the status text and the adapter's row highlight compare against
        // the current minute, not the one from onCreate.
        val current = Calendar.getInstance().apply { setTime(Date()) }
        t = current.get(Calendar.HOUR_OF_DAY) * 60 + current.get(Calendar.MINUTE)
        // Asks the list to redraw from inside updatetime; the adapter's getView in turn calls
        // updatetime for each row it binds.
        mAdapter.notifyDataSetChanged()

        // Status windows, checked in order: before the last third of the night, fajr up to 20
        // minutes after, sunrise up to 10 after, dhuhr, asr and maghrib each up to 20 after, then
        // everything past maghrib + 20. The first block only splits into hours and minutes. The
        // others show whole hours for 60 or more minutes left (integer division, 150 gives 2 jam),
        // "Menuju" for 20 to 59 minutes, "Sebentar lagi" under 20, "Saatnya" 0 to 2 minutes after,
        // and "Baru Saja" up to 20 after.
        if (sepertigamalam > t) {
            if (sepertigamalam - 60 >= t) {
                ket.text = "Menuju sepertiga malam"
                ket2.text = "\u00b1 ${(sepertigamalam - t) / 60} jam lagi"
                return
            } else {
                ket.text = "Menuju sepertiga malam"
                ket2.text = "\u00b1 ${sepertigamalam - t} menit lagi"
                return
            }
        }

        // A t equal to sepertigamalam passes neither this block nor the one above, because both
        // comparisons are strict.
        if (t > sepertigamalam && tfajr + 20 >= t) {
            if (tfajr - 60 >= t) {
                ket.text = "Menuju waktu subuh"
                ket2.text = "\u00b1 ${(tfajr - t) / 60} jam lagi"
                return
            } else if (tfajr - 20 >= t) {
                ket.text = "Menuju waktu subuh"
                ket2.text = "\u00b1 ${tfajr - t} menit lagi"
                return
            } else if (tfajr > t) {
                ket.text = "Sebentar lagi waktu subuh"
                ket2.text = "\u00b1 ${tfajr - t} menit lagi"
                return
            } else if (tfajr + 2 >= t) {
                ket.text = "Saatnya waktu subuh"
                ket2.text = "\u00b1 ${(tfajr - t) * -1} menit yang lalu"
                return
            } else if (tfajr + 20 >= t) {
                ket.text = "Baru Saja waktu subuh"
                ket2.text = "\u00b1 ${(tfajr - t) * -1} menit yang lalu"
                return
            }
        }

        if (tsunrise + 10 >= t && t > tfajr + 20) {
            if (tsunrise > t) {
                ket.text = "Menuju waktu Terbit"
                ket2.text = "\u00b1 ${tsunrise - t} menit lagi"
                return
            } else if (tsunrise + 10 >= t) {
                ket.text = "Baru Saja waktu terbit"
                ket2.text = "\u00b1 ${(tsunrise - t) * -1} menit yang lalu"
                return
            }
        }

        // Worked example with tdhur = 720 (12:00): t = 690 gives 30 "menit lagi"; t = 715 gives
        // "Sebentar lagi", 5 minutes; t = 721 gives "Saatnya", (720 − 721) × −1 = 1 minute ago; t
        // = 735 gives "Baru Saja", 15 minutes ago; t = 741 skips this block and goes on to the asr
        // block.
        if (tdhur + 20 >= t && t > tsunrise + 10) {
            if (tdhur - 60 >= t) {
                ket2.text = "\u00b1 ${(tdhur - t) / 60} jam lagi"
                if (isjumat) {
                    ket.text = "Menuju waktu jum'at"
                } else {
                    ket.text = "Menuju waktu Dzuhur"
                }
                return
            } else if (tdhur - 20 >= t) {
                ket2.text = "\u00b1 ${tdhur - t} menit lagi"
                if (isjumat) {
                    ket.text = "Menuju waktu jum'at"
                } else {
                    ket.text = "Menuju waktu Dzuhur"
                }
                return
            } else if (tdhur > t) {
                ket2.text = "\u00b1 ${tdhur - t} menit lagi"
                if (isjumat) {
                    ket.text = "Sebentar lagi waktu Jum'at"
                } else {
                    ket.text = "Sebentar lagi waktu Dzuhur"
                }
                return
            } else if (tdhur + 2 >= t) {
                ket2.text = "\u00b1 ${(tdhur - t) * -1} menit yang lalu"
                if (isjumat) {
                    ket.text = "Saatnya waktu Jum'at"
                } else {
                    ket.text = "Saatnya waktu Dzuhur"
                }
                return
            } else if (tdhur + 20 >= t) {
                ket2.text = "\u00b1 ${(tdhur - t) * -1} menit yang lalu"
                if (isjumat) {
                    ket.text = "Baru Saja waktu Jum'at"
                } else {
                    ket.text = "Baru Saja waktu Dzuhur"
                }
                return
            }
        }

        if (tasr + 20 >= t && t > tdhur + 20) {
            if (tasr - 60 >= t) {
                ket.text = "Menuju waktu Ashar"
                ket2.text = "\u00b1 ${(tasr - t) / 60} jam lagi"
                return
            } else if (tasr - 20 >= t) {
                ket.text = "Menuju waktu Ashar"
                ket2.text = "\u00b1 ${tasr - t} menit lagi"
                return
            } else if (tasr > t) {
                ket.text = "Sebentar lagi waktu Ashar"
                ket2.text = "\u00b1 ${tasr - t} menit lagi"
                return
            } else if (tasr + 2 >= t) {
                ket.text = "Saatnya waktu Ashar"
                ket2.text = "\u00b1 ${(tasr - t) * -1} menit yang lalu"
                return
            } else if (tasr + 20 >= t) {
                ket.text = "Baru Saja waktu Ashar"
                ket2.text = "\u00b1 ${(tasr - t) * -1} menit yang lalu"
                return
            }
        }

        if (tmaghrib + 20 >= t && t > tasr + 20) {
            if (tmaghrib - 60 >= t) {
                ket.text = "Menuju waktu Maghrib"
                ket2.text = "\u00b1 ${(tmaghrib - t) / 60} jam lagi"
                return
            } else if (tmaghrib - 20 >= t) {
                ket.text = "Menuju waktu Maghrib"
                ket2.text = "\u00b1 ${tmaghrib - t} menit lagi"
                return
            } else if (tmaghrib > t) {
                ket.text = "Sebentar lagi waktu Maghrib"
                ket2.text = "\u00b1 ${tmaghrib - t} menit lagi"
                return
            } else if (tmaghrib + 2 >= t) {
                ket.text = "Saatnya waktu Maghrib"
                ket2.text = "\u00b1 ${(tmaghrib - t) * -1} menit yang lalu"
                return
            } else if (tmaghrib + 20 >= t) {
                ket.text = "Baru Saja waktu Maghrib"
                ket2.text = "\u00b1 ${(tmaghrib - t) * -1} menit yang lalu"
                return
            }
        }

        // No upper bound, so every minute from maghrib + 21 to 1439 ends here. After isha, up to
        // 60 minutes are shown in minutes and up to 180 in whole hours. After that the text counts
        // down to tengahmalam, and the last else reports how long ago tengahmalam passed.
        if (t > tmaghrib + 20) {
            if (tisha - 60 >= t) {
                ket.text = "Menuju waktu Isya"
                ket2.text = "\u00b1 ${(tisha - t) / 60} jam lagi"
                return
            } else if (tisha - 20 >= t) {
                ket.text = "Menuju waktu Isya"
                ket2.text = "\u00b1 ${tisha - t} menit lagi"
                return
            } else if (tisha > t) {
                ket.text = "Sebentar lagi waktu Isya"
                ket2.text = "\u00b1 ${tisha - t} menit lagi"
                return
            } else if (tisha + 2 >= t) {
                ket.text = "Saatnya waktu Isya"
                ket2.text = "\u00b1 ${(tisha - t) * -1} menit yang lalu"
                return
            } else if (tisha + 20 >= t) {
                ket.text = "Baru Saja waktu Isya"
                ket2.text = "\u00b1 ${(tisha - t) * -1} menit yang lalu"
                return
            } else if (tisha + 60 >= t) {
                ket.text = "Baru Saja waktu Isya"
                ket2.text = "\u00b1 ${(tisha - t) * -1} menit yang lalu"
                return
            } else if (tisha + 180 >= t) {
                ket.text = "Baru Saja waktu Isya"
                ket2.text = "\u00b1 ${((tisha - t) * -1) / 60} jam yang lalu"
                return
            } else if (tengahmalam - 60 >= t) {
                ket.text = "Waktu isya akan berakhir"
                ket2.text = "\u00b1 ${(tengahmalam - t) / 60} jam lagi"
                return
            } else if (tengahmalam > t) {
                ket.text = "Waktu Isya segera berakhir"
                ket2.text = "\u00b1 ${tengahmalam - t} menit lagi"
                return
            } else {
                ket.text = "Waktu Isya telah berakhir"
                ket2.text = "\u00b1 ${(tengahmalam - t) * -1} menit yang lalu"
                return
            }
        }

        // Reached when no window matched, for example when t equals sepertigamalam and that minute
        // is earlier than tfajr.
        ket.text = "HijrahApp"
        ket2.text = "All in One"
    }

    /**
     * Degree and radian conversions used by distance.
     */
    private fun deg2rad(deg: Double): Double {
        return deg * Math.PI / 180.0
    }

    private fun rad2deg(rad: Double): Double {
        return rad * 180.0 / Math.PI
    }

    /**
     * Only rows 0, 2, 3, 4, 5 and 7 have alarm settings; rows 1 (Terbit) and 6 (Tengah Malam) only
     * show a toast. The chosen option is stored per row under "alarmcheckeditem<position>" and
     * appears checked the next time the dialog opens.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val waktushalat = arrayOf("Subuh", "Terbit  ", "Dzuhur", "Ashar", "Maghrib", "Isya", "Tengah Malam", "Sepertiga Malam")
        
        if (position != 0 && position != 7 && position != 2 && position != 3 && position != 4 && position != 5) {
            Toast.makeText(context, "Opsi hanya tersedia untuk waktu tertentu saja", Toast.LENGTH_SHORT).show()
            return
        }

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Atur Notifikasi ${waktushalat[position]}")
        val options = arrayOf("Suara adzan", "Suara standar telpon", "Suara standar notifikasi", "Tanpa suara (notif aja)", "Nonaktif", "Koreksi waktu shalat")
        val checkedItem = prefs.getInt("alarmcheckeditem$position", 0)

        // Options 0 to 3 store the sound choice and turn "alarm<position>" on. Option 4 stores the
        // choice and turns it off. Option 5 only opens KoreksiFragment and stores nothing.
        // Rescheduling is skipped while isgetlatitude is false, because prayerTimes has not been
        // assigned then.
        builder.setSingleChoiceItems(options, checkedItem) { _, which ->
            when (which) {
                0 -> {
                    prefs.edit().putInt("alarmcheckeditem$position", 0).apply()
                    prefs.edit().putBoolean("alarm$position", true).apply()
                    if (isgetlatitude) AdzanScheduler.setAdzan(requireContext(), Config.isPria, prayerTimes, prefs)
                }
                1 -> {
                    prefs.edit().putInt("alarmcheckeditem$position", 1).apply()
                    prefs.edit().putBoolean("alarm$position", true).apply()
                    if (isgetlatitude) AdzanScheduler.setAdzan(requireContext(), Config.isPria, prayerTimes, prefs)
                }
                2 -> {
                    prefs.edit().putInt("alarmcheckeditem$position", 2).apply()
                    prefs.edit().putBoolean("alarm$position", true).apply()
                    if (isgetlatitude) AdzanScheduler.setAdzan(requireContext(), Config.isPria, prayerTimes, prefs)
                }
                3 -> {
                    prefs.edit().putInt("alarmcheckeditem$position", 3).apply()
                    prefs.edit().putBoolean("alarm$position", true).apply()
                    if (isgetlatitude) AdzanScheduler.setAdzan(requireContext(), Config.isPria, prayerTimes, prefs)
                }
                4 -> {
                    prefs.edit().putInt("alarmcheckeditem$position", 4).apply()
                    prefs.edit().putBoolean("alarm$position", false).apply()
                    Toast.makeText(context, "Alarm di non-aktifkan", Toast.LENGTH_SHORT).show()
                    if (isgetlatitude) AdzanScheduler.setAdzan(requireContext(), Config.isPria, prayerTimes, prefs)
                }
                5 -> {
                    HolderActivity.startActivity(requireContext(), KoreksiFragment::class.java)
                }
            }
            // Runs after every pick, so the bell icon in the list shows the new "alarm<position>"
            // value at once.
            mAdapter.notifyDataSetChanged()
            alert?.dismiss()
        }
        alert = builder.create()
        alert?.show()
    }

    /**
     * A fixed eight rows; getItem returns the position itself, and all row data comes from the
     * fragment's fields and prefs.
     */
    inner class PrayAdapter : BaseAdapter() {
        override fun getItem(position: Int): Any = position
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getCount(): Int = 8

        /**
         * Reuses convertView when one is given, reading its views from the PrayRowHolder in its
         * tag; a new row is inflated and tagged only when there is nothing to reuse.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowHolder: PrayRowHolder
            val retval: View

            if (convertView == null) {
                retval = LayoutInflater.from(context).inflate(R.layout.viewer_pray, parent, false)
                rowHolder = PrayRowHolder()
                rowHolder.time = retval.findViewById(R.id.time)
                rowHolder.prayName = retval.findViewById(R.id.prayName)
                rowHolder.dot = retval.findViewById(R.id.dot)
                rowHolder.alarm = retval.findViewById(R.id.voice)
                retval.tag = rowHolder
            } else {
                rowHolder = convertView.tag as PrayRowHolder
                retval = convertView
            }

            // The header views are rewritten on every row bind, so lokasi and tanggal follow the
            // latest prefs.
            val alamatshalat = prefs.getString("alamatv2", "ID")
            lokasi.text = alamatshalat

            // When "hijridatesetting" is "9", the int in "hijridate" is the offset; any other
            // value is itself the offset. For example, "-1" gives −1, and "9" with hijridate 1
            // gives 1. A non-integer string throws in toInt.
            val hijriOffset = if (prefs.getString("hijridatesetting", "9")!!.toInt() == 9) {
                prefs.getInt("hijridate", 0)
            } else {
                prefs.getString("hijridatesetting", "0")!!.toInt()
            }

            // Weekday names come from the default locale. tglhari1 uses date from onCreate, while
            // tglhari2 uses the current clock plus one day. The day name "Minggu" is shown as
            // "Ahad".
            val sdfHari = SimpleDateFormat("EEEE")
            val tglhari1 = sdfHari.format(date)
            val tanggalSelanjutnya = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
            val tglhari2 = sdfHari.format(tanggalSelanjutnya.time)

            val nilaiLatitude = prefs.getString("latitude", "0")
            val nilaiLongitude = prefs.getString("longitude", "0")

            // With saved coordinates, binding a row opens updatetime's gate and recomputes, so t
            // and the minute fields below are current for this row. After maghrib (t > tmaghrib),
            // the header shows the next weekday with "(Malam)" and the Hijri offset plus one.
            if (nilaiLatitude != "0" && nilaiLongitude != "0") {
                isgetlatitude = true
                updatetime()

                if (t > tmaghrib) {
                    tanggal.text = "(Malam) ${tglhari2.replace("Minggu", "Ahad")}, ${HijriCalendarDate.getSimpleDate(now, hijriOffset + 1)}H"
                } else {
                    tanggal.text = "${tglhari1.replace("Minggu", "Ahad")}, ${HijriCalendarDate.getSimpleDate(now, hijriOffset)}H"
                }

                // The bold row follows the same windows as updatetime's status: 7 before the last
                // third, 0 around fajr, 1 around sunrise, 2 dhuhr, 3 asr, 4 maghrib, 5 from
                // maghrib + 20 until tengahmalam, and 6 after tengahmalam. The else branch resets
                // recycled rows to normal text and the plain dot. Night mode only changes the
                // highlight dot.
                if (Config.MODEMALAM) {
                    if (t < sepertigamalam && position == 7) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot_dark)
                    } else if (t > sepertigamalam && tfajr + 20 >= t && position == 0) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot_dark)
                    } else if (tsunrise + 10 >= t && t > tfajr + 20 && position == 1) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot_dark)
                    } else if (tdhur + 20 >= t && t > tsunrise + 10 && position == 2) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot_dark)
                    } else if (tasr + 20 >= t && t > tdhur + 20 && position == 3) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot_dark)
                    } else if (tmaghrib + 20 >= t && t > tasr + 20 && position == 4) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot_dark)
                    } else if (tengahmalam > t && t > tmaghrib + 20 && position == 5) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot_dark)
                    } else if (t > tengahmalam && position == 6) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot_dark)
                    } else {
                        rowHolder.prayName.setTypeface(null, Typeface.NORMAL)
                        rowHolder.time.setTypeface(null, Typeface.NORMAL)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot)
                    }
                } else {
                    if (t < sepertigamalam && position == 7) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot2)
                    } else if (t > sepertigamalam && tfajr + 20 >= t && position == 0) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot2)
                    } else if (tsunrise + 10 >= t && t > tfajr + 20 && position == 1) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot2)
                    } else if (tdhur + 20 >= t && t > tsunrise + 10 && position == 2) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot2)
                    } else if (tasr + 20 >= t && t > tdhur + 20 && position == 3) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot2)
                    } else if (tmaghrib + 20 >= t && t > tasr + 20 && position == 4) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot2)
                    } else if (tengahmalam > t && t > tmaghrib + 20 && position == 5) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot2)
                    } else if (t > tengahmalam && position == 6) {
                        rowHolder.prayName.setTypeface(null, Typeface.BOLD)
                        rowHolder.time.setTypeface(null, Typeface.BOLD)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot2)
                    } else {
                        rowHolder.prayName.setTypeface(null, Typeface.NORMAL)
                        rowHolder.time.setTypeface(null, Typeface.NORMAL)
                        rowHolder.dot.setBackgroundResource(R.drawable.ic_action_dot)
                    }
                }
            } else {
                tanggal.text = "${tglhari1.replace("Minggu", "Ahad")}, ${HijriCalendarDate.getSimpleDate(now, hijriOffset)}H"
            }

            // On Friday, row 2 is named "Jum'at" instead of "Dzuhur".
            var namashalat = arrayOf("Subuh", "Terbit  ", "Dzuhur", "Ashar", "Maghrib", "Isya", "Tengah Malam", "Sepertiga Malam")
            if (isjumat) {
                namashalat = arrayOf("Subuh", "Terbit  ", "Jum'at", "Ashar", "Maghrib", "Isya", "Tengah Malam", "Sepertiga Malam")
            }

            // waktushalat2 needs eight entries here, coming from either updatetime or the "00:00"
            // placeholders in onCreate.
            rowHolder.time.text = waktushalat2[position]
            rowHolder.prayName.text = namashalat[position]

            if (position == 1) {
                rowHolder.prayName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_sun, 0)
            }

            // Rows 1 and 6 always show the alarm-off icon. The other rows show it on when
            // "alarm<position>" is true. That key defaults to true for rows 0 and 2 to 5 and to
            // false for row 7, matching the keys onListItemClick writes.
            if (position == 1 || position == 6) {
                rowHolder.alarm.setBackgroundResource(R.drawable.ic_action_alarmoff)
            } else if (position == 0 && prefs.getBoolean("alarm0", true) ||
                position == 2 && prefs.getBoolean("alarm2", true) ||
                position == 3 && prefs.getBoolean("alarm3", true) ||
                position == 4 && prefs.getBoolean("alarm4", true) ||
                position == 5 && prefs.getBoolean("alarm5", true) ||
                position == 7 && prefs.getBoolean("alarm7", false)
            ) {
                if (Config.MODEMALAM) {
                    rowHolder.alarm.setBackgroundResource(R.drawable.ic_action_alarmon_dark)
                } else {
                    rowHolder.alarm.setBackgroundResource(R.drawable.ic_action_alarmon)
                }
            } else {
                rowHolder.alarm.setBackgroundResource(R.drawable.ic_action_alarmoff)
            }
            return retval
        }
    }

    /**
     * View cache kept in each row's tag, so recycled rows skip findViewById.
     */
    private class PrayRowHolder {
        lateinit var time: TextView
        lateinit var prayName: TextView
        lateinit var dot: ImageView
        lateinit var alarm: ImageView
    }
}
