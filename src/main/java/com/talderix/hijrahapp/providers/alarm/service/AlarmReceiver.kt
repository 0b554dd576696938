package com.talderix.hijrahapp.providers.alarm.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.preference.PreferenceManager

import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.alarm.data.DatabaseHelper
import com.talderix.hijrahapp.providers.alarm.model.Alarm
import com.talderix.hijrahapp.providers.alarm.ui.AlarmLandingPageActivity
import com.talderix.hijrahapp.providers.alarm.util.AlarmUtils

import java.util.Calendar

/**
 * AlarmReceiver menerima alarm adzan dan menampilkan notifikasi
 * + mengatur fitur Auto Silent dan ringtone override.
 * Dibangkitkan oleh sistem Android ketika alarm berbunyi.
 *
 */
class AlarmReceiver : BroadcastReceiver() {

    private lateinit var prefs: SharedPreferences // Preferensi pengguna

    /**
     * onReceive dipanggil saat alarm aktif.
     * Melakukan beberapa aksi:
     * 1. Ambil data Alarm dari intent.
     * 2. Persiapkan pengaturan volume dan ringtone.
     * 3. Tampilkan notifikasi adzan.
     * 4. Atur Auto Silent jika aktif.
     * 5. Jadwalkan Alarm berikutnya untuk pengulangan harian.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // The auto silent and the volume reset come back here as alarms of their own (scheduleLater).
        if (intent.action == ACTION_SILENT || intent.action == ACTION_RESET_VOLUME) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (intent.action == ACTION_SILENT) setSilent(context) else resetVolume(context)
            return
        }
        // Ambil Alarm dari Intent extras
        val alarm: Alarm? = intent
            .getBundleExtra(BUNDLE_EXTRA)
            ?.getParcelable(ALARM_KEY)

        // Without an alarm nothing runs, including the rescheduling at the end.
        if (alarm == null) {
            Log.e(TAG, "Alarm is null")
            return
        }

        // Inisialisasi shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // setSilent checks isautosilentok only when its alarm fires, so clearing it before then
        // stops the ringer from being silenced.
        setDismissFlags()  // Atur flag dismiss di prefs

        // Ambil label dan parsing label menjadi array
        val label = alarm.label.orEmpty()
        prefs.edit { putString("label", label) }
        val labelParsed = parseLabel(label)
        val idAlarm = alarm.id.toInt()
        val soundUri = getSoundUri(context, alarm, labelParsed)

        // Inisialisasi NotificationManager dan AudioManager
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The level is saved before any volume change, so resetVolume and setSilent can restore it
        // later. Both fall back to 5 if it is absent.
        saveCurrentVolume(audioManager) // Simpan volume saat ini

        // Override ringtone jika user mengaktifkan preferensi
        if (prefs.getBoolean("ringtoneaktif", false)) {
            // Both branches change the volume only when notification policy access is granted.
            // Without it, the stream keeps its level and no reset is scheduled.
            enableRingtone(context, audioManager)
        } else {
            adjustVolumeThenReset(context, manager, audioManager)
        }

        // Tampilkan notifikasi Adzan
        showNotification(context, alarm, idAlarm, labelParsed, soundUri, manager)

        // Atur Auto Silent jika alarm termasuk daftar autosilent
        if (shouldAutoSilent(idAlarm)) {
            scheduleAutoSilent(context)
        }

        // Jadwalkan Alarm berikutnya untuk berulang
        setReminderAlarm(context, alarm)
    }

    /**
     * Atur flag dismiss dan autosilent di SharedPreferences.
     */
    private fun setDismissFlags() {
        prefs.edit {
            putBoolean("azandismiss", true)
            putBoolean("isautosilentok", true)
        }
    }

    /**
     * Simpan volume notifikasi saat ini ke prefs.
     */
    private fun saveCurrentVolume(audioManager: AudioManager) {
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        prefs.edit { putInt("currentvolumeLevel", currentVolume) }
    }

    /**
     * Parsing label alarm menjadi [title, subtitle].
     */
    private fun parseLabel(label: String): Array<String> {
        // limit = 2 always yields two parts, so index 1 is safe. Any further ">" stays in the
        // subtitle. For example, "Dzuhur>Time>Now" gives ["Dzuhur", "Time>Now"].
        return if (label.contains(">")) label.split(">", limit = 2).toTypedArray()
        else arrayOf("Adzan", "Waktu Sholat")
    }

    /**
     * Ambil URI suara sesuai opsi alarm.
     */
    private fun getSoundUri(context: Context, alarm: Alarm, labelParsed: Array<String>): Uri? {
        return when (alarm.opsi) {
            1 -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            2 -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            3 -> null
            else -> {
                // The Subuh recording is chosen from the parsed title, not from the option.
                val resId = if (labelParsed[0].contains("Subuh")) R.raw.subuhadzan else R.raw.adzan
                "android.resource://${context.packageName}/$resId".toUri()
            }
        }
    }

    /**
     * Aktifkan ringtone override dengan volume preferensi.
     */
    private fun enableRingtone(context: Context, audioManager: AudioManager) {
        if (!ensureDndPermission(context)) return

        // Changing the ringer mode needs notification policy access while Do Not Disturb is on,
        // which is why the check above returns early.
        audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
        audioManager.setStreamVolume(
            AudioManager.STREAM_NOTIFICATION,
            calculateVolume(audioManager),
            0
        )
        scheduleResetVolume(context)
    }

    /**
     * Hitung volume berdasarkan persentase preferensi (0-100).
     */
    private fun calculateVolume(audioManager: AudioManager): Int {
        val percentage = prefs.getInt("volumeadzanlevel", 50)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
        // The result is truncated toward zero. For example, 70% of a max of 7 gives 4.9, which
        // becomes 4.
        return (0.01 * percentage * maxVolume).toInt()
    }

    /**
     * Jika ringtone override tidak dipakai, atur volume bila izin DND ada lalu jadwalkan reset volume.
     */
    private fun adjustVolumeThenReset(
        context: Context,
        manager: NotificationManager,
        audioManager: AudioManager
    ) {
        if (manager.isNotificationPolicyAccessGranted) {
            audioManager.setStreamVolume(
                AudioManager.STREAM_NOTIFICATION,
                calculateVolume(audioManager),
                0
            )
            scheduleResetVolume(context)
        }
    }

    /**
     * Jadwalkan reset volume dengan durasi berbeda Subuh / lainnya.
     */
    private fun scheduleResetVolume(context: Context) {
        scheduleLater(context, ACTION_RESET_VOLUME)
    }

    /**
     * Kirim [action] ke receiver ini setelah durasi adzan.
     */
    private fun scheduleLater(context: Context, action: String) {
        // An alarm, not a timer: the process may be ended once onReceive has returned.
        val intent = Intent(context, AlarmReceiver::class.java).setAction(action)
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getDurationFromLabel(), pi)
    }

    /**
     * Durasi tunda alarm dalam milidetik, lebih lama untuk Subuh.
     */
    private fun getDurationFromLabel(): Long {
        // onReceive stores the firing alarm's label under "label". Subuh waits 220 s (3 min 40 s),
        // others 160 s (2 min 40 s).
        val label = prefs.getString("label", "")!!
        return if (label.contains("Subuh")) 220_000L else 160_000L
    }

    /**
     * Tampilkan notifikasi Adzan ke user.
     */
    private fun showNotification(
        context: Context,
        alarm: Alarm,
        idAlarm: Int,
        labelParsed: Array<String>,
        soundUri: Uri?,
        manager: NotificationManager
    ) {
        // Joining id and opsi gives each sound option its own channel, because a channel keeps the
        // sound it was created with. For example, id 3 with opsi 1 gives "ha25331".
        val channelId = "ha253$idAlarm${alarm.opsi}"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, labelParsed[0],
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                lightColor = Color.GREEN
                enableLights(true)
                enableVibration(true)
                vibrationPattern = longArrayOf(1000, 1000, 1000, 1000, 1000)
                description = "Notif Adzan"
                setSound(
                    soundUri,
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
            }
            manager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_alarm_white)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.ic_launcher2
                )
            )
            .setContentTitle(labelParsed[0])
            .setContentText(labelParsed[1])
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
            .setLights(Color.BLUE, 300, 1000)
            .setWhen(System.currentTimeMillis())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDeleteIntent(createOnDismissedIntent(context, shouldAutoSilent(idAlarm)))
            .setSound(soundUri)
            .build()

        // The fixed id 1001 means each new adzan notification replaces the one still showing.
        manager.notify(1001, notification)
    }

    /**
     * Cek apakah alarm termasuk dalam daftar autosilent.
     */
    private fun shouldAutoSilent(idAlarm: Int): Boolean {
        // Ids are stored as strings. A missing set means no alarm auto-silences.
        val ids: Set<String>? = prefs.getStringSet("autosilent", null)
        return ids?.contains(idAlarm.toString()) == true
    }

    /**
     * Jadwalkan autosilent untuk mematikan suara saat shalat.
     */
    private fun scheduleAutoSilent(context: Context) {
        scheduleLater(context, ACTION_SILENT)
    }

    /**
     * Matikan suara ringer pada saat pelaksanaan shalat.
     */
    private fun setSilent(context: Context) {
        // A missing flag counts as enabled.
        if (!prefs.getBoolean("isautosilentok", true)) return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (ensureDndPermission(context)) {
            audioManager.setStreamVolume(
                AudioManager.STREAM_NOTIFICATION,
                prefs.getInt("currentvolumeLevel", 5),
                0
            )
            // The saved volume is restored first, so the notification level is back to normal once
            // the ringer leaves silent mode.
            audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
            // Marks that the phone was silenced by this receiver rather than by a dismiss.
            prefs.edit { putBoolean("azandismiss", false) }
        }
    }

    /**
     * Reset volume setelah selesai Adzan.
     */
    private fun resetVolume(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (ensureDndPermission(context)) {
            audioManager.setStreamVolume(
                AudioManager.STREAM_NOTIFICATION,
                prefs.getInt("currentvolumeLevel", 5),
                0
            )
            audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
        }
    }

    /**
     * Buat PendingIntent ke AlarmDismiss
     * yang dikirim ketika notifikasi di-dismiss.
     */
    private fun createOnDismissedIntent(
        context: Context,
        isDismissAutosilent: Boolean
    ): PendingIntent {
        val dismissIntent = Intent(context, AlarmDismiss::class.java).apply {
            putExtra("isdismiss", true)
            putExtra("isDissmisAutosilent", isDismissAutosilent)
        }
        // Request code 9191 is shared by every notification, so UPDATE_CURRENT gives it this
        // alarm's extras; ONE_SHOT lets the dismiss broadcast fire only once.
        return PendingIntent.getBroadcast(
            context,
            9191,
            dismissIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Cek apakah izin Do Not Disturb sudah diberikan.
     */
    fun ensureDndPermission(context: Context): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return manager.isNotificationPolicyAccessGranted
    }

    /**
     * Companion object untuk static method dan konstanta.
     */
    companion object {
        private const val TAG = "AlarmReceiver"
        private const val ALARM_KEY = "alarm_key"
        private const val BUNDLE_EXTRA = "bundle_extra"
        private const val ACTION_SILENT = "com.talderix.hijrahapp.AUTO_SILENT"
        private const val ACTION_RESET_VOLUME = "com.talderix.hijrahapp.RESET_VOLUME"

        /**
         * Set alarm pengingat satu kali ke sistem.
         */
        fun setReminderAlarm(context: Context, alarm: Alarm) {
            // Bila alarm tidak aktif, bersihkan schedule sebelumnya
            if (!AlarmUtils.isAlarmActive(alarm)) {
                // Cancels any pending trigger left from when the alarm was active, so a disabled
                // alarm stops firing.
                cancelReminderAlarm(context, alarm)
                return
            }
            // Hitung waktu trigger berikutnya untuk alarm
            alarm.time = getTimeForNextAlarm(alarm).timeInMillis

            // Persiapkan intent dan pending intent
            val intent = Intent(context, AlarmReceiver::class.java)
            // The alarm travels inside a Bundle under BUNDLE_EXTRA, matching how onReceive reads
            // it back.
            val bundle = Bundle().apply { putParcelable(ALARM_KEY, alarm) }
            intent.putExtra(BUNDLE_EXTRA, bundle)
            // The request code comes from the alarm, so rescheduling with UPDATE_CURRENT replaces
            // this alarm's earlier PendingIntent instead of adding another.
            val pi = PendingIntent.getBroadcast(
                context, alarm.notificationId(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Jadwalkan menggunakan ScheduleAlarm.with()
            ScheduleAlarm.with(context).schedule(alarm, pi)
        }

        fun setReminderAlarms(context: Context, alarms: List<Alarm>) {
            alarms.forEach { setReminderAlarm(context, it) }
        }

        /**
         * Batalkan schedule alarm.
         */
        fun cancelReminderAlarm(context: Context, alarm: Alarm) {
            val intent = Intent(context, AlarmReceiver::class.java)
            // Extras are ignored when PendingIntents are matched, so a bare intent with the same
            // component and request code finds the scheduled one.
            val pi = PendingIntent.getBroadcast(
                context, alarm.notificationId(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pi)
        }

        /**
         * Batalkan semua alarm di database.
         */
        fun cancelReminderAllAlarm(context: Context) {
            val helper = DatabaseHelper.getInstance(context)
            helper.alarms.forEach { cancelReminderAlarm(context, it) }
        }

        /**
         * Hitung waktu alarm berikutnya berdasarkan hari-hari
         * yang aktif dan waktu saat ini.
         */

        private fun getTimeForNextAlarm(alarm: Alarm): Calendar {
            // Starts from the stored trigger time, so the hour and minute are kept and only the
            // date rolls forward.
            val cal = Calendar.getInstance().apply { timeInMillis = alarm.time }
            val now = System.currentTimeMillis()
            // A trigger days old (the phone was off) first moves on to within a day before now.
            while (cal.timeInMillis <= now - AlarmManager.INTERVAL_DAY) cal.add(Calendar.DAY_OF_MONTH, 1)
            val today = cal[Calendar.DAY_OF_WEEK]
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so this maps Monday to index 0 and
            // Sunday to index 6. For example, Wednesday (4) gives (4+5)%7 = 2.
            val offsetDay = (today + 5) % 7
            val daySet = alarm.days
            var counter = 0
            while (counter < 7) {
                val checkDay = (offsetDay + counter) % 7
                // The day index and the calendar move forward together. The first day that is
                // enabled and still in the future wins, so an enabled day whose time has already
                // passed today is skipped.
                if (daySet.valueAt(checkDay) && cal.timeInMillis > now) {
                    return cal
                }
                cal.add(Calendar.DAY_OF_MONTH, 1)
                counter++
            }
            // If no enabled future day is found within seven tries, the result is the start time
            // plus seven days.
            return cal
        }

        /**
         * Buat PendingIntent untuk membuka AlarmLandingPageActivity dari info AlarmClock.
         * */
        private fun launchLanding(ctx: Context, alarm: Alarm): PendingIntent =
            PendingIntent.getActivity(
                ctx,
                alarm.notificationId(),
                AlarmLandingPageActivity.launchIntent(ctx),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
    }

    // Helper class untuk set AlarmClock

    private class ScheduleAlarm private constructor(
        private val am: AlarmManager,
        private val ctx: Context
    ) {
        fun schedule(alarm: Alarm, pi: PendingIntent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On S and later, if exact alarms are not permitted, nothing is scheduled and no
                // error is raised.
                if (am.canScheduleExactAlarms()) {
                    // setAlarmClock fires exactly at alarm.time, and the info intent opens the
                    // landing page from the system alarm display.
                    am.setAlarmClock(
                        AlarmManager.AlarmClockInfo(alarm.time, launchLanding(ctx, alarm)),
                        pi
                    )
                }
            } else {
                am.setAlarmClock(AlarmManager.AlarmClockInfo(alarm.time, launchLanding(ctx, alarm)), pi)
            }
        }

        companion object {
            fun with(context: Context) = ScheduleAlarm(
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager,
                context
            )
        }
    }
}
