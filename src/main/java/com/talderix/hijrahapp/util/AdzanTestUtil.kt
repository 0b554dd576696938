package com.talderix.hijrahapp.util

import android.content.Context

import com.talderix.hijrahapp.providers.alarm.data.DatabaseHelper
import com.talderix.hijrahapp.providers.alarm.model.Alarm
import com.talderix.hijrahapp.providers.alarm.service.AlarmReceiver

object AdzanTestUtil {
    fun testAdzanNowPlusTwoMinutes(context: Context) {
        // Schedules one alarm two minutes ahead (10:00:00 gives 10:02:00) and registers it
        // directly, without clearing existing alarms.
        val testTime = System.currentTimeMillis() + 2 * 60 * 1000L // 2 menit dari sekarang
        val alarm = Alarm().apply {
            setTime(testTime)
            setLabel("TEST > TESTING ADZAN")
            setOpsi(0)
            for (i in 0..6) setDay(i, true) // Hari apa saja
        }
        DatabaseHelper.getInstance(context).addAlarm(alarm)
        AlarmReceiver.setReminderAlarm(context, alarm)
    }
}
