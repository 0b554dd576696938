/*
 * Each start runs a new thread that reads every row through DatabaseHelper's shared instance, puts
 * them in a local broadcast and then stops the service with that start's id.
 */
package com.talderix.hijrahapp.providers.alarm.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.talderix.hijrahapp.providers.alarm.data.DatabaseHelper

/**
 * Reads the stored alarms off the main thread and hands them on in a local broadcast
 * [ACTION_COMPLETE], which [LoadAlarmsReceiver] turns into a callback.
 */
class LoadAlarmsService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Thread {
            // It is copied into an ArrayList because putParcelableArrayListExtra takes only that
            // type.
            val alarms = ArrayList(DatabaseHelper.getInstance(this).alarms)
            val done = Intent(ACTION_COMPLETE).putParcelableArrayListExtra(ALARMS_EXTRA, alarms)
            LocalBroadcastManager.getInstance(this).sendBroadcast(done)
            // stopSelf(startId) ends the service only if no newer start has arrived, so
            // overlapping loads do not stop one another early.
            stopSelf(startId)
        }.start()
        // NOT_STICKY: a load cut off by the process dying is not restarted.
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_COMPLETE = "com.talderix.hijrahapp.providers.alarm.LOAD_ALARMS_COMPLETE"
        const val ALARMS_EXTRA = "alarms_extra"

        fun launchLoadAlarmsService(context: Context) {
            context.startService(Intent(context, LoadAlarmsService::class.java))
        }
    }
}
