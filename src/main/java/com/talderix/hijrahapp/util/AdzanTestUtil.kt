/*
 * Schedules a one-off test Adzan two minutes from now. The alarm is stored in the database and
 * scheduled directly through AlarmReceiver, with other alarms left in place.
 */
package com.talderix.hijrahapp.util

import android.content.Context

import com.talderix.hijrahapp.providers.alarm.data.DatabaseHelper
import com.talderix.hijrahapp.providers.alarm.model.Alarm
import com.talderix.hijrahapp.providers.alarm.service.AlarmReceiver

object AdzanTestUtil {
    fun testAdzanNowPlusTwoMinutes(context: Context) {
        // 2 * 60 * 1000 = 120000 ms.
        val testTime = System.currentTimeMillis() + 2 * 60 * 1000L // 2 menit dari sekarang
        val alarm = Alarm().apply {
            time = testTime
            label = "TEST > TESTING ADZAN"
            opsi = 0
            // Days 1 through 7 are set as raw integers rather than through Alarm's day constants.
            for (i in 1..7) setDay(i, true) // Hari apa saja
        }
        DatabaseHelper.getInstance(context).addAlarm(alarm)
        AlarmReceiver.setReminderAlarm(context, alarm)
    }
}
