/*
 * Turns the broadcast's parcelable list extra into one listener call. A missing extra becomes an
 * empty list, so the listener always gets a list.
 */
package com.talderix.hijrahapp.providers.alarm.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talderix.hijrahapp.providers.alarm.model.Alarm

/**
 * Passes the alarms of a [LoadAlarmsService.ACTION_COMPLETE] broadcast to its listener.
 */
class LoadAlarmsReceiver(private val listener: OnAlarmsLoadedListener) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val alarms = intent.getParcelableArrayListExtra<Alarm>(LoadAlarmsService.ALARMS_EXTRA) ?: ArrayList()
        listener.onAlarmsLoaded(alarms)
    }

    /**
     * Called on the thread that delivers the broadcast.
     */
    interface OnAlarmsLoadedListener {
        fun onAlarmsLoaded(alarms: ArrayList<Alarm>)
    }
}
