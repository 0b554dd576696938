/*
 * Checks four conditions the Adzan alarms rely on: notifications enabled, exact alarm scheduling,
 * Do Not Disturb policy access and exemption from battery optimization. For each missing one it
 * offers a dialog that opens the matching system settings screen. checkAllPermissions walks the
 * four in that fixed order and stops at the first one missing, so the user fixes one per pass.
 * showAllMissingPermissionsDialog lists every missing condition at once, and its "Perbaiki" button
 * hands off to checkAllPermissions. Nothing is cached: each call queries the system services
 * afresh, so a caller can simply run the check again after the user returns from settings.
 */
package com.talderix.hijrahapp.util

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

/**
 * Helper class untuk mengecek dan meminta izin yang diperlukan untuk fitur Adzan
 */
object AdzanPermissionHelper {
    
    /**
     * Mengecek semua izin yang diperlukan untuk Adzan dan menampilkan dialog jika perlu
     */

    fun checkAllPermissions(activity: Activity) {
        // One NotificationManager serves both the notification check and the DND check.
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        //cek apakah notif aktif
        if (!isNotificationEnabled(notificationManager)) {
            // Each early return skips the later checks for this pass. For example, with
            // notifications off and exact alarms denied, only the notification dialog appears. The
            // alarm dialog shows on a later call, once notifications are on.
            showNotificationPermissionDialog(activity)
            return
        }

        // Cek izin Alarm Exact untuk Android 12+ (API 31+)
        if (!canScheduleExactAlarms(activity)) {
            showExactAlarmPermissionDialog(activity)
            return
        }
        
        // Cek izin DND (Do Not Disturb)
        if (!isDndPermissionGranted(notificationManager)) {
            showDndPermissionDialog(activity)
            return
        }
        
        // Cek izin Battery Optimization
        if (!isIgnoringBatteryOptimizations(activity)) {
            showBatteryOptimizationDialog(activity)
            return
        }
        
        // Semua izin sudah diberikan
        Toast.makeText(activity, "Semua izin sudah aktif untuk Adzan", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Menampilkan semua izin yang masih perlu diaktifkan dalam satu dialog
     */
    fun showAllMissingPermissionsDialog(activity: Activity) {
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Items are added in the same order that checkAllPermissions checks them, so the list
        // matches the order the fix-up flow will walk.
        val missingPermissions = mutableListOf<String>()
        
        if (!isNotificationEnabled(notificationManager)) {
            missingPermissions.add("- Notifikasi belum diaktifkan")
        }
        if (!canScheduleExactAlarms(activity)) {
            missingPermissions.add("- Izin Alarm Exact belum diaktifkan")
        }
        if (!isDndPermissionGranted(notificationManager)) {
            missingPermissions.add("- Izin Mode Jangan Ganggu belum diaktifkan")
        }
        if (!isIgnoringBatteryOptimizations(activity)) {
            missingPermissions.add("- Optimasi Baterai masih aktif")
        }
        
        if (missingPermissions.isEmpty()) {
            Toast.makeText(activity, "Semua izin sudah aktif untuk Adzan", Toast.LENGTH_SHORT).show()
            return
        }
        
        // For example, two missing items become two lines under "Mohon aktifkan:" and a blank
        // line.
        val message = missingPermissions.joinToString("\n")
        
        // "Perbaiki" re-runs checkAllPermissions, which opens settings for only the first missing
        // item. "Batal" has a null listener, so it just dismisses.
        AlertDialog.Builder(activity)
            .setTitle("Izin yang Belum Aktif")
            .setMessage("Mohon aktifkan:\n\n$message")
            .setPositiveButton("Perbaiki") { _, _ ->
                checkAllPermissions(activity)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Cek Untuk Izin Notifikasi
     */
    private fun isNotificationEnabled(notificationManager: NotificationManager): Boolean {
        return notificationManager.areNotificationsEnabled()
    }
    
    /**
     * Mengecek apakah aplikasi memiliki izin untuk schedule exact alarms
     * Method ini hanya aktif untuk Android 12+ (API 31+)
     */
    private fun canScheduleExactAlarms(context: Context): Boolean {
        // Below API 31 this always reports true. From API 31 on, AlarmManager gives the live grant
        // state.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }
    
    /**
     * Mengecek apakah aplikasi memiliki izin DND (Do Not Disturb)
     */
    private fun isDndPermissionGranted(notificationManager: NotificationManager): Boolean {
        // True only once the user has granted notification policy access in system settings.
        return notificationManager.isNotificationPolicyAccessGranted
    }
    
    /**
     * Mengecek apakah aplikasi mengabaikan optimasi baterai
     */
    private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Asks about this app's own package name.
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }
    
    /**
     * Menampilkan dialog untuk membuka pengaturan notifikasi aplikasi
     */
    private fun showNotificationPermissionDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Izin Notifikasi Tidak Aktif")
            .setMessage("Aktifkan notifikasi untuk aplikasi ini agar Adzan dapat berbunyi.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and up, the package is passed with the platform extra
                    // EXTRA_APP_PACKAGE.
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    }
                } else {
                    // Below API 26, the same action is sent with "app_package" and "app_uid"
                    // extras instead.
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra("app_package", activity.packageName)
                        putExtra("app_uid", activity.applicationInfo.uid)
                    }
                }
                // Settings open only when the user taps the positive button. Coming back from them
                // triggers no new check here.
                activity.startActivity(intent)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Menampilkan dialog untuk meminta izin exact alarm
     * Menggunakan ACTION_REQUEST_SCHEDULE_EXACT_ALARM untuk Android 12+
     */
    private fun showExactAlarmPermissionDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Izin Alarm Tidak Aktif")
            .setMessage("Aktifkan izin Alarm agar Adzan dapat dijalankan tepat waktu.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                    // The package: URI scopes the request screen to this app. This dialog is
                    // reached only when canScheduleExactAlarms returns false, which happens only
                    // on API 31 and up.
                    data = Uri.parse("package:${activity.packageName}")
                }
                activity.startActivity(intent)
            }
            .setNegativeButton("Batal", null)
            .show()
    }
    
    /**
     * Menampilkan dialog untuk meminta izin DND (Do Not Disturb)
     */
    private fun showDndPermissionDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Izin Mode Jangan Ganggu Tidak Aktif")
            .setMessage("Aktifkan izin untuk melewati Mode Jangan Ganggu agar Adzan tetap berbunyi.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                // Opens the general policy-access list, where the user has to find this app.
                activity.startActivity(intent)
            }
            .setNegativeButton("Batal", null)
            .show()
    }
    
    /**
     * Menampilkan dialog untuk meminta pengabaian optimasi baterai
     */
    private fun showBatteryOptimizationDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Optimasi Baterai Aktif")
            .setMessage("Nonaktifkan optimasi baterai untuk memastikan Adzan tidak tertunda.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                // This action opens the general list of apps, so no package URI is attached.
                activity.startActivity(intent)
            }
            .setNegativeButton("Batal", null)
            .show()
    }
}
