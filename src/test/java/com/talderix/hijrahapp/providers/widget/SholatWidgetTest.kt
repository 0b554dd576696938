/*
 * Builds the home-screen prayer widget through Robolectric's widget manager and reads its views. A
 * saved place and clock feed the widget's six prayer times. The test checks their order, the
 * highlight on the current time and the Hijri date. It also checks the single alarm that brings
 * the next update. Without a saved place, the times show placeholders.
 */
package com.talderix.hijrahapp.providers.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.widget.TextView
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.calendar.HijriCalendarDate
import com.talderix.hijrahapp.providers.qibla.PrayerPlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar

/** The home-screen prayer widget. */
@RunWith(RobolectricTestRunner::class)
class SholatWidgetTest {

    @Test
    fun showsTheTimesMarksIsyaAfterMaghribAndSchedulesItsNextUpdateAhead() {
        val app = RuntimeEnvironment.getApplication()
        // 20 * 60 + 30 = 1230 minutes, which is 20:30, after maghrib, so isya is the current
        // prayer.
        PrayerPlace.saveWithClockAt(20 * 60 + 30, "Kampung Uji, Jawa")
        // Lets `canScheduleExactAlarms` report true, so the widget's update alarm is set.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(SholatWidgetProvider::class.java, R.layout.widget_waktu_sholat))
        val ids = listOf(R.id.fajrTime, R.id.shoroukTime, R.id.duhrTime, R.id.asrTime, R.id.maghribTime, R.id.ishaaTime)
        val times = ids.map { PrayerPlace.minutes(view.findViewById<TextView>(it).text) }
        // Sorted and distinct must equal the original list, so the times rise strictly from fajr
        // to isya.
        assertEquals(times.sorted().distinct(), times)
        // Only isya, the last of the six, takes the accent color.
        assertEquals(listOf(Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, app.getColor(R.color.newaccentColor)),
            ids.map { view.findViewById<TextView>(it).currentTextColor })
        assertEquals("Kampung Uji", view.findViewById<TextView>(R.id.locationText).text)
        // After maghrib the Hijri day shown is advanced by one.
        assertEquals("the Hijri day begins at maghrib", "${HijriCalendarDate.getSimpleDate(Calendar.getInstance(), 1)}H",
            view.findViewById<TextView>(R.id.tanggalhijri).text)

        // `single` fails unless exactly one alarm targets the widget provider.
        val update = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == SholatWidgetProvider::class.java.name
        }
        val now = System.currentTimeMillis()
        // From 20:30, tomorrow's maghrib plus 5 minutes falls between 19 and 23 hours ahead.
        assertTrue("tomorrow's maghrib + 5 min", update.triggerAtTime in now + 19 * 3_600_000L..now + 23 * 3_600_000L)
    }

    @Test
    fun withNoPlaceSavedTheTimesStayBlank() {
        val widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val view = widgets.getViewFor(widgets.createWidget(SholatWidgetProvider::class.java, R.layout.widget_waktu_sholat))
        // With no place saved, each time shows the placeholder.
        assertEquals("--:--", view.findViewById<TextView>(R.id.fajrTime).text)
    }
}
