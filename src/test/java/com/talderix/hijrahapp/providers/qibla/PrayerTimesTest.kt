/*
 * Checks the app's own prayer-time engine against the adhan library for the same inputs, then
 * tests its own rules: ordered times, Hanafi Asr, the high-latitude split, rounding, saved
 * corrections, and the next-prayer label. Every engine run takes a SharedPreferences holding the
 * corrections, which prefs() clears and rewrites, setting koreksishalat2 to 0. Times are compared
 * as epoch milliseconds, with a one-minute tolerance against adhan.
 */
package com.talderix.hijrahapp.providers.qibla

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.batoulapps.adhan.data.DateComponents as AdhanDate
import com.talderix.hijrahapp.providers.qibla.data.DateComponents
import com.talderix.hijrahapp.providers.qibla.model.Rounding
import com.talderix.hijrahapp.util.PrayerTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

/** The prayer-time engine: against adhan 1.2.1, the high-latitude rule, rounding, corrections and Hanafi Asr; the next-prayer label. */
@RunWith(RobolectricTestRunner::class)
class PrayerTimesTest {

    /**
     * Clears the engine store on every call so corrections cannot leak between runs. Dzuhur's key
     * is written as 0 because, as the last rounding check shows, an unset key adds a minute.
     */
    private fun prefs(vararg corrections: Pair<String, Int>): SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences("engine", 0).apply {
            edit().clear().putInt("koreksishalat2", 0).also { e -> corrections.forEach { e.putInt(it.first, it.second) } }.commit()
        }

    /**
     * Both overloads list Fajr, Sunrise, Dhuhr, Asr, Maghrib and Isha in that order as epoch
     * milliseconds, so the two results can be zipped index by index.
     */
    private fun times(p: PrayerTimes) = listOf(p.fajr, p.sunrise, p.dhuhr, p.asr, p.maghrib, p.isha).map { it.toEpochMilliseconds() }
    private fun times(p: com.batoulapps.adhan.PrayerTimes) = listOf(p.fajr, p.sunrise, p.dhuhr, p.asr, p.maghrib, p.isha).map(Date::getTime)

    /**
     * One comparison: place, date, method, and whether Asr uses the Hanafi shadow length.
     */
    private class Case(val lat: Double, val lng: Double, val y: Int, val m: Int, val d: Int, val method: CalculationMethod, val hanafi: Boolean = false)

    @Test
    fun matchesAdhanWithinAMinuteForPlacesDatesAndMethods() {
        val cases = listOf(
            Case(-6.2, 106.8, 2024, 3, 15, CalculationMethod.SINGAPORE),
            Case(21.4225, 39.8262, 2023, 9, 1, CalculationMethod.UMM_AL_QURA),
            Case(51.5074, -0.1278, 2024, 6, 21, CalculationMethod.MUSLIM_WORLD_LEAGUE), // twilight all night
            Case(59.91, 10.75, 2024, 12, 21, CalculationMethod.MUSLIM_WORLD_LEAGUE),
            Case(40.7128, -74.006, 2024, 12, 31, CalculationMethod.NORTH_AMERICA), // the night runs into the new year
            Case(30.0444, 31.2357, 2025, 1, 31, CalculationMethod.EGYPTIAN),
            Case(24.8607, 67.0011, 2024, 2, 29, CalculationMethod.KARACHI, hanafi = true),
            Case(25.2048, 55.2708, 2025, 10, 10, CalculationMethod.DUBAI),
            Case(-33.8688, 151.2093, 2025, 7, 1, CalculationMethod.MUSLIM_WORLD_LEAGUE)
        )
        for (c in cases) {
            // The Hanafi switch is applied to both engines: ours by copying the parameters,
            // adhan's by setting the field below.
            val params = c.method.parameters.let { if (c.hanafi) it.copy(madhab = Madhab.HANAFI) else it }
            val ours = PrayerTimes(Coordinates(c.lat, c.lng), DateComponents(c.y, c.m, c.d), params, prefs())
            // Methods are matched by enum name; valueOf throws if adhan has no constant of that
            // name.
            val theirParams = com.batoulapps.adhan.CalculationMethod.valueOf(c.method.name).parameters
            if (c.hanafi) theirParams.madhab = com.batoulapps.adhan.Madhab.HANAFI
            val coordinates = com.batoulapps.adhan.Coordinates(c.lat, c.lng)
            val theirs = com.batoulapps.adhan.PrayerTimes(coordinates, AdhanDate(c.y, c.m, c.d), theirParams)
            val where = "${c.method} ${c.lat},${c.lng} ${c.y}-${c.m}-${c.d}"
            // Each of the six times must lie within 60 000 ms of adhan's; the message names the
            // case and the index.
            times(ours).zip(times(theirs)).forEachIndexed { i, (a, b) -> assertEquals("$where time $i", b.toDouble(), a.toDouble(), 60_000.0) }
            val night = SunnahTimes(ours)
            val theirNight = com.batoulapps.adhan.SunnahTimes(theirs)
            // The night's middle and last third are compared with the same tolerance.
            assertEquals(where, theirNight.middleOfTheNight.time.toDouble(), night.middleOfTheNight.toEpochMilliseconds().toDouble(), 60_000.0)
            assertEquals(where, theirNight.lastThirdOfTheNight.time.toDouble(), night.lastThirdOfTheNight.toEpochMilliseconds().toDouble(), 60_000.0)
            // Qibla bearings must agree to 0.01°.
            assertEquals(where, com.batoulapps.adhan.Qibla(coordinates).direction, Qibla(Coordinates(c.lat, c.lng)).direction, 0.01)
        }
        // Pins Jakarta's bearing, which the compass screen shows rounded as 295°.
        assertEquals("qibla from Jakarta", 295.15, Qibla(Coordinates(-6.2, 106.8)).direction, 0.1)
    }

    @Test
    fun jakartaTimesAreInOrderAndHanafiAsrIsLater() {
        val place = Coordinates(-6.2, 106.8)
        val day = DateComponents(2024, 3, 15)
        val shafi = times(PrayerTimes(place, day, CalculationMethod.SINGAPORE.parameters, prefs()))
        val hanafi = times(PrayerTimes(place, day, CalculationMethod.SINGAPORE.parameters.copy(madhab = Madhab.HANAFI), prefs()))
        assertEquals(shafi.sorted().distinct(), shafi)
        // The Hanafi Asr shadow is twice the object's length rather than once, so Asr must come
        // over 30 minutes later.
        assertTrue("Hanafi Asr comes later", hanafi[3] - shafi[3] > 30 * 60_000)
        // Only Asr may differ: the other five times are identical.
        assertEquals(shafi.filterIndexed { i, _ -> i != 3 }, hanafi.filterIndexed { i, _ -> i != 3 })
    }

    @Test
    fun highLatitudeNightsAreSplitAtTheirMiddle() {
        // At Oslo in midsummer the sun never sinks 18 degrees: Fajr and Isha fall at the middle of the night.
        val t = times(PrayerTimes(Coordinates(59.91, 10.75), DateComponents(2024, 6, 21), CalculationMethod.MUSLIM_WORLD_LEAGUE.parameters, prefs()))
        // Sunrise minus Fajr and Isha minus Maghrib are each half of a night, and consecutive
        // nights differ little in length, so the two gaps agree within a minute.
        assertEquals(t[1] - t[0], t[5] - t[4], 60_000)
        // Each half night exceeds two hours.
        assertTrue(t[5] - t[4] > 2 * 3_600_000)
    }

    @Test
    fun timesAreRoundedByTheMethodAndMovedByTheSavedCorrections() {
        val place = Coordinates(-6.2, 106.8)
        val day = DateComponents(2024, 3, 15)
        // A null rounding keeps the method's own rule; any other value overrides it.
        fun at(method: CalculationMethod, rounding: Rounding?, prefs: SharedPreferences) =
            times(PrayerTimes(place, day, method.parameters.let { if (rounding == null) it else it.copy(rounding = rounding) }, prefs))
        val exact = at(CalculationMethod.SINGAPORE, Rounding.NONE, prefs())
        // Without this, some time could already sit on a whole minute and the rounding checks
        // would pass trivially.
        assertTrue("the exact times keep their seconds", exact.any { it % 60_000 != 0L })
        // Rounding up: adding 59 999 before the integer division lifts any partial minute, so
        // 12:00:01 becomes 12:01:00 while 12:00:00 stays.
        assertEquals("Singapore rounds up", exact.map { (it + 59_999) / 60_000 * 60_000 }, at(CalculationMethod.SINGAPORE, null, prefs()))
        // Nearest minute: adding 30 000 first sends 29.999 s down and 30 s up.
        assertEquals("others round to the nearest minute", at(CalculationMethod.KARACHI, Rounding.NONE, prefs()).map { (it + 30_000) / 60_000 * 60_000 },
            at(CalculationMethod.KARACHI, null, prefs()))

        val plain = at(CalculationMethod.SINGAPORE, null, prefs())
        // A store never written to, so koreksishalat2 is absent from it.
        val unsetDzuhur = RuntimeEnvironment.getApplication().getSharedPreferences("unset", 0)
        val corrected = at(CalculationMethod.SINGAPORE, null, prefs("koreksishalat0" to -2, "koreksishalat3" to 3, "koreksishalat5" to 50))
        // Whole-minute differences: Fajr −2, Asr +3, Isha +50; the key numbers 0, 3 and 5 match
        // the time indices.
        assertEquals(listOf(-2, 0, 0, 3, 0, 50), corrected.zip(plain).map { ((it.first - it.second) / 60_000).toInt() })
        // With no koreksishalat2 at all, Dzuhur comes one minute later than with it set to 0.
        assertEquals("Dzuhur is one minute later with no saved correction", 1, ((at(CalculationMethod.SINGAPORE, null, unsetDzuhur)[2] - plain[2]) / 60_000).toInt())
    }

    @Test
    fun lateInTheEveningTheNextPrayerIsTomorrowsSubuh() {
        // Clock at 23:30 local, after Isha, so the next prayer falls on the following day.
        PrayerPlace.saveWithClockAt(23 * 60 + 30)
        val app = RuntimeEnvironment.getApplication()
        // getPrayerTimesFromPrefs reads the place PrayerPlace saved; the !! fails the test if no
        // times can be built.
        val label = PrayerTimeUtils.getNextPrayerLabel(PrayerTimeUtils.getPrayerTimesFromPrefs(app, PreferenceManager.getDefaultSharedPreferences(app))!!)
        assertTrue(label, label.startsWith("Subuh "))
    }

    /**
     * A Long overload for the high-latitude checks, passing the values and the delta as Double to
     * JUnit.
     */
    private fun assertEquals(expected: Long, actual: Long, delta: Long) = assertEquals(expected.toDouble(), actual.toDouble(), delta.toDouble())
}
