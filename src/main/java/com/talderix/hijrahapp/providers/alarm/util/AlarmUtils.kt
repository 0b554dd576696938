package com.talderix.hijrahapp.providers.alarm.util

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.talderix.hijrahapp.providers.alarm.model.Alarm
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AlarmUtils {

    private const val REQUEST_NOTIFICATIONS = 1201

    /**
     * Asks for what an alarm needs to ring: the notification permission (Android 13+) and the
     * exact alarm permission (Android 12+, through its settings screen).
     */
    fun checkAlarmPermissions(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !activity.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        ) {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))
            )
        }
    }

    /** Clock time in 12-hour form, e.g. "04:35". */
    fun getReadableTime(time: Long): String = SimpleDateFormat("hh:mm", Locale.getDefault()).format(Date(time))

    /** "AM" or "PM" of the time. */
    fun getAmPm(time: Long): String = SimpleDateFormat("a", Locale.US).format(Date(time))

    /** An alarm rings while at least one weekday is set. */
    fun isAlarmActive(alarm: Alarm): Boolean {
        val days = alarm.days
        return (0 until days.size()).any { days.valueAt(it) }
    }
}
