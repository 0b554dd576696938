/*
 * Picks the mode from MODE_EXTRA, with add as the default, and sets the title. On first creation
 * it gets an alarm, either the parcelable one passed in or a blank row just inserted, and shows
 * AddEditAlarmFragment for it in the content area.
 */
package com.talderix.hijrahapp.providers.alarm.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talderix.hijrahapp.providers.alarm.data.DatabaseHelper
import com.talderix.hijrahapp.providers.alarm.model.Alarm
import com.talderix.hijrahapp.providers.alarm.service.LoadAlarmsService

/**
 * Hosts [AddEditAlarmFragment]. Editing takes the alarm from the "alarm_extra" extra; adding
 * first stores a new row, so the fragment's save updates it like any other.
 */
class AddEditAlarmActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mode = intent.getIntExtra(MODE_EXTRA, ADD_ALARM)
        title = if (mode == EDIT_ALARM) "Ubah Alarm" else "Tambah Alarm"
        // After recreation the fragment manager restores the fragment, so returning here avoids
        // inserting another blank row and stacking a second fragment.
        if (savedInstanceState != null) return

        val alarm: Alarm = if (mode == EDIT_ALARM) {
            // In edit mode without an alarm extra, the screen closes.
            intent.getParcelableExtra("alarm_extra") ?: run { finish(); return }
        } else {
            val id = DatabaseHelper.getInstance(this).addAlarm(Alarm())
            // Reloads the alarms so that listeners see the new blank row at once.
            LoadAlarmsService.launchLoadAlarmsService(this)
            // Only the id is carried; the fragment's save later writes the alarm's fields over
            // that row.
            Alarm(id)
        }
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, AddEditAlarmFragment.newInstance(alarm))
            .commit()
    }

    companion object {
        const val MODE_EXTRA = "mode_extra"
        const val EDIT_ALARM = 1
        const val ADD_ALARM = 2

        fun buildAddEditAlarmActivityIntent(context: Context?, mode: Int): Intent =
            Intent(context, AddEditAlarmActivity::class.java).putExtra(MODE_EXTRA, mode)
    }
}
