package com.talderix.hijrahapp.providers.alarm.util

import android.widget.TimePicker
import java.util.Calendar

object ViewUtils {

    /** Shows the hour and minute of the time (epoch ms) in the picker. */
    fun setTimePickerTime(picker: TimePicker, time: Long) {
        val c = Calendar.getInstance().apply { timeInMillis = time }
        picker.hour = c.get(Calendar.HOUR_OF_DAY)
        picker.minute = c.get(Calendar.MINUTE)
    }

    fun getTimePickerMinute(picker: TimePicker): Int = picker.minute

    fun getTimePickerHour(picker: TimePicker): Int = picker.hour
}
