/*
 * Walks the troubleshoot_adzan preference of SettingsFragment through each missing permission. A
 * tap lists what is missing, Perbaiki explains the first missing item, and Buka Pengaturan opens
 * that item's settings page. Granting each permission through the shadows moves the flow on to the
 * next item. With all of them granted, the tap shows a toast instead of a dialog. The local
 * helpers always act on the latest dialog, so each press works on the dialog the step before
 * opened.
 */
package com.talderix.hijrahapp.util

import android.app.NotificationManager
import android.content.DialogInterface
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** "Adzan tidak berbunyi?" in the settings: what is missing, and the way to each settings page. */
@RunWith(RobolectricTestRunner::class)
class AdzanPermissionHelperTest {

    @Test
    fun listsWhatIsMissingAndOpensEachSettingsPage() {
        val app = RuntimeEnvironment.getApplication()
        val activity = AppDriver.startHolder(SettingsFragment::class.java)
        val item = (AppDriver.holderScreen(activity) as SettingsFragment).findPreference<Preference>("troubleshoot_adzan")!!
        fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
        // Presses the positive button and then lets the main looper run, so the dialog or activity
        // it opens is there before the next check.
        fun press() = dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { AppDriver.idle() }
        fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

        item.performClick()
        // The order of the list is exact alarm, do-not-disturb access, then battery optimization;
        // Perbaiki explains the first item.
        assertEquals("Mohon aktifkan:\n\n- Izin Alarm Exact belum diaktifkan\n- Izin Mode Jangan Ganggu belum diaktifkan\n" +
            "- Optimasi Baterai masih aktif", message())
        press() // "Perbaiki"
        assertEquals("Aktifkan izin Alarm agar Adzan dapat dijalankan tepat waktu.", message())
        press() // "Buka Pengaturan"
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.action)
        // The exact-alarm page is opened for this app through a package: URI that carries its
        // name.
        assertEquals("package:${app.packageName}", opened.dataString)

        // Once exact alarms are allowed, do-not-disturb access becomes the first missing item, so
        // the same two presses open its page.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        item.performClick()
        press()
        press()
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        item.performClick()
        // With the last two items granted, the tap gives this toast and no dialog to press.
        assertEquals("Semua izin sudah aktif untuk Adzan", ShadowToast.getTextOfLatestToast())
    }
}
