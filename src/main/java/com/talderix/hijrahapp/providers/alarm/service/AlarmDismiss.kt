/*
 * Handles a dismiss broadcast for an alarm notification by restoring audio settings that are saved
 * in default shared preferences. It does nothing unless the "azandismiss" preference is true,
 * which is the default. It may clear the "isautosilentok" flag, then sets the notification stream
 * volume to the saved "currentvolumeLevel". When the "isDissmisAutosilent" extra is true or
 * absent, it also switches the ringer to silent. Audio changes happen only when notification
 * policy access is granted, and a SecurityException is swallowed.
 */
package com.talderix.hijrahapp.providers.alarm.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.preference.PreferenceManager

class AlarmDismiss: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        if (pref.getBoolean("azandismiss", true)) {
            // A missing extra counts as true, so the flag is cleared unless the sender passes
            // false.
            if (intent.getBooleanExtra("isdismiss", true)) {
                pref.edit().putBoolean("isautosilentok", false).apply()
            }

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The extra defaults to true when absent, so silencing is the default path.
            var isDissmisAutosilent = true
            if (intent.getBooleanExtra("isDissmisAutosilent", true)) {
                isDissmisAutosilent = true
            } else {
                isDissmisAutosilent = false
            }

            try {
                if (isDissmisAutosilent) {
                    if (notificationManager.isNotificationPolicyAccessGranted()) {
                        val audioManager =
                            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // Flags 0 sets the level without showing the volume UI.
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_NOTIFICATION,
                            pref.getInt(
                                "currentvolumeLevel",
                                (0.5 * audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)).toInt()
                            ),
                            0
                        )
                        // silent ringer mode
                        audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
                    }
                } else {
                    // This branch restores the volume only and leaves the ringer mode as it is.
                    if (notificationManager.isNotificationPolicyAccessGranted()) {
                        val audioManager =
                            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_NOTIFICATION,
                            pref.getInt(
                                "currentvolumeLevel",
                                (0.5 * audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)).toInt()
                            ),
                            0
                        )
                    }
                }
            } catch (e: SecurityException) {
            }
        }
    }
}
