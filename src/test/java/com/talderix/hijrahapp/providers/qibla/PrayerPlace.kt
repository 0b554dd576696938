package com.talderix.hijrahapp.providers.qibla

import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.providers.alarm.data.DatabaseHelper
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone
import kotlin.math.abs

/** The prayer tests' place and clock: the screens read the real clock, so the zone is chosen to make it show a set time. */
object PrayerPlace {

    /**
     * Sets the device zone so that its clock shows [minuteOfDay] now, saves a place at latitude -6.2 whose solar
     * noon there is near 12:00, and returns its longitude.
     */
    fun saveWithClockAt(minuteOfDay: Int, address: String = "Tempat Uji"): Double {
        val utcMinute = ((System.currentTimeMillis() / 60_000) % 1440).toInt()
        var offset = (minuteOfDay - utcMinute).mod(1440)
        if (offset >= 720) offset -= 1440
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (offset < 0) "-" else "+", abs(offset) / 60, abs(offset) % 60)))
        val longitude = offset / 4.0
        save("-6.2", longitude.toString(), address)
        return longitude
    }

    fun save(latitude: String, longitude: String, address: String) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("latitude", latitude).putString("longitude", longitude).putString("alamatv2", address).commit()
    }

    /** A fresh alarm database for each test: the helper is a process-wide singleton. */
    fun freshAlarmDatabase() {
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun minutes(hhmm: CharSequence): Int = hhmm.split(":").let { it[0].trim().toInt() * 60 + it[1].trim().toInt() }
}
