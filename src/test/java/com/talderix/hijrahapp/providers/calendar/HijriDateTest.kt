/*
 * Checks the Hijri date shown by the drawer header and its month calendar, and the
 * HijriCalendarDate helpers that convert a Calendar with a day offset. The first test fixes the
 * clock through PrayerPlace and sets the offset preference before the main screen starts, because
 * the header reads both when it is built. The second test calls the helpers directly and checks
 * that the given Calendar keeps its time.
 */
package com.talderix.hijrahapp.providers.calendar

import android.content.DialogInterface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.qibla.PrayerPlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** The Hijri date: the drawer header with its next prayer, the month calendar, and the conversion. */
@RunWith(RobolectricTestRunner::class)
class HijriDateTest {

    @Test
    fun theDrawerHeaderShowsTheNextPrayerAndTheHijriDateAndOpensTheMonthCalendar() {
        // 1230 minutes after midnight is 20:30, which the assertion message below treats as after
        // Isya.
        val minute = 20 * 60 + 30
        PrayerPlace.saveWithClockAt(minute)
        // commit writes the offset synchronously, so it is in place before the main screen reads
        // it; the value is stored as a string.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("hijridatesetting", "1").commit()
        val header = AppDriver.startMain().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

        val next = header.findViewById<TextView>(R.id.today_title).text.toString()
        // The time after the first space, as PrayerPlace.minutes reads it, must fall between 210
        // and 330 minutes, that is 03:30 to 05:30, a range rather than one exact time.
        assertTrue("after Isya the next is tomorrow's Subuh: $next", next.startsWith("Subuh ") && PrayerPlace.minutes(next.substringAfter(" ")) in 3 * 60 + 30..5 * 60 + 30)
        val today = Calendar.getInstance()
        // The setting's +1 and one more after maghrib.
        assertEquals(HijriCalendarDate.getSimpleDateDay2(today, 2), header.findViewById<TextView>(R.id.hijridate).text)
        assertEquals(HijriCalendarDate.getSimpleDateMonth2(today, 2), header.findViewById<TextView>(R.id.hijrimonth).text)
        assertEquals("${HijriCalendarDate.getSimpleDateYear(today, 2)}H", header.findViewById<TextView>(R.id.hijriday).text)

        header.findViewById<LinearLayout>(R.id.calendar).performClick()
        AppDriver.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Buttons are TextViews too, so they are dropped to leave only the calendar's own texts.
        val texts = AppDriver.views(dialog.window!!.decorView).filter { it is TextView && it !is Button }.map { it as TextView }
        val day = today.get(Calendar.DAY_OF_MONTH)
        // A day cell holds the Gregorian day and the Hijri day on two lines; the calendar is
        // expected at offset 1, the setting alone, where the header used 2.
        assertTrue(texts.any { it.text.toString() == "$day\n${HijriCalendarDate.getSimpleDateDay(today, 1)}" })
        assertTrue(texts.any { it.text.contains(HijriCalendarDate.getSimpleDateMonth2(today, 1)) && it.text.endsWith(" H") })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun datesFollowUmmAlQuraAndMoveByTheOffsetWithoutChangingTheGivenDay() {
        val ramadan = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 1, 10, 0) }
        val given = ramadan.timeInMillis
        assertEquals("1 Ramadhan 1446", HijriCalendarDate.getSimpleDate(ramadan, 0))
        assertEquals("29 Sya'ban 1446", HijriCalendarDate.getSimpleDate(ramadan, -1))
        // Offset 2 moves day 1 to day 3, and offset -1 above lands in the previous month.
        assertEquals("3", HijriCalendarDate.getSimpleDateDay2(ramadan, 2))
        assertEquals(9, HijriCalendarDate.getSimpleDateMonth3(ramadan, 0))
        // None of the calls above moved the Calendar they were given.
        assertEquals(given, ramadan.timeInMillis)
        val yearEnd = Calendar.getInstance().apply { set(2025, Calendar.JUNE, 25, 10, 0) }
        assertEquals(1446, HijriCalendarDate.getSimpleDateYear(yearEnd, 0))
        // Offset 0 still gives 1446 while offset 1 gives 1447, so this day is the last of its year
        // and the offset rolls both month and year over.
        assertEquals("a new year a day on", 1447, HijriCalendarDate.getSimpleDateYear(yearEnd, 1))
        assertEquals("Muharram", HijriCalendarDate.getSimpleDateMonth2(yearEnd, 1))
    }
}
