/*
 * Builds the app's settings screen from the activity_settings XML and gives each preference key
 * its action: opening system settings pages, showing dialogs, sharing, pinning a widget,
 * restarting the app or reloading data. All of this wiring happens once, in onCreatePreferences,
 * and a key missing from the XML is simply skipped. Some rows are removed or hidden based on a
 * resource string, a flag field, Config.isPria and the API level. The default SharedPreferences is
 * kept in a companion field that is set here and read later by the click and change handlers.
 * Several change handlers save the value themselves and return false, then either restart the app
 * or reload data.
 */
package com.talderix.hijrahapp

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.providers.CustomIntent
import com.talderix.hijrahapp.providers.qibla.KoreksiFragment
import com.talderix.hijrahapp.providers.widget.SholatWidgetProvider
import com.talderix.hijrahapp.util.AdzanPermissionHelper
import com.talderix.hijrahapp.util.Helper
import com.talderix.hijrahapp.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Counts taps on the version row for this fragment instance. It starts at 0 on each new
     * instance and is never reset, so only the second tap starts the share, and later taps do
     * nothing.
     */
    private var versionClickCount = 0
    /**
     * Read only while onCreatePreferences runs, so changing it after the screen is built has no
     * effect. When true, the "rate" row is removed from the "other" category.
     */
    var HIDE_RATE_MY_APP = false // ubah ke true kalau mau sembunyikan halaman RateMyApp

    companion object {
        /**
         * Shared by every instance of this fragment. The handlers below read it, which works
         * because it is assigned in onCreatePreferences before any listener can fire.
         */
        private lateinit var prefs: SharedPreferences
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must come first, because every findPreference below looks up keys in the hierarchy this
        // inflates. A key absent from the XML yields null, and its block is then skipped.
        setPreferencesFromResource(R.xml.activity_settings, rootKey)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val rate = findPreference<Preference>("rate")
        if (rate != null) {
            rate.setOnPreferenceClickListener { preference: Preference? ->
                val uri = Uri.parse("market://details?id=" + requireActivity().packageName)
                val rateAppIntent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(rateAppIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(requireActivity(), "Could not open Play Store", Toast.LENGTH_SHORT).show()
                }
                true
            }
        }

        val version = findPreference<Preference>("version")
        if (version != null) {
            try {
                val pInfo: PackageInfo // Deklarasikan di luar blok if-else
                // API 33 and up take a PackageInfoFlags object. Older releases only have the
                // int-flags overload, which is deprecated on newer ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
                }

                val versionName = pInfo.versionName
                // If the package lookup throws, the summary is left unset, but the click listener
                // below is still attached.
                version.setSummary(versionName)
            } catch (e: PackageManager.NameNotFoundException) {
                // tangani error jika package tidak ditemukan
                Log.e("SettingsFragment", "Package name not found", e)
            }
            version.setOnPreferenceClickListener { preference: Preference? ->
                versionClickCount++
                if (versionClickCount == 2) {
                    // The installation ID arrives asynchronously. The chooser is started only from
                    // the completion callback, and only when the task succeeded.
                    FirebaseInstallations.getInstance().id
                        .addOnCompleteListener { task: Task<String?> ->
                            if (task.isSuccessful) {
                                val installationId = task.result
                                val sharingIntent = Intent(Intent.ACTION_SEND)
                                sharingIntent.setType("text/plain")
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "App Token")
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, installationId)
                                startActivity(Intent.createChooser(sharingIntent, "App Token"))
                            } else {
                                Log.e("Installations", "Unable to get Installation ID", (task.exception ?: Exception("Unknown exception")))
                            }
                        }
                }
                // Returning false leaves the click unhandled, so the Preference goes on to its
                // default click handling.
                false
            }
        }

        val about = findPreference<Preference>("about")
        if (about != null) {
            about.setOnPreferenceClickListener { preference: Preference? ->
                val alert = AlertDialog.Builder(requireContext())
                // The about text is a string resource parsed as HTML, so tags in it show as
                // formatting in the dialog.
                alert.setMessage(Html.fromHtml(getString(R.string.about_text), Html.FROM_HTML_MODE_LEGACY))
                // A null listener means the OK button only dismisses the dialog.
                alert.setPositiveButton(getString(R.string.ok), null)
                alert.setTitle(getString(R.string.about_header))
                alert.show()
                true
            }
        }

        val licenses = findPreference<Preference>("licenses")
        if (licenses != null) {
            // Opens the license page bundled in the app's assets in HolderActivity's web view.
            licenses.setOnPreferenceClickListener { preference: Preference? ->
                HolderActivity.startWebViewActivity(
                    requireActivity(),
                    "file:///android_asset/open_source_licenses.html",
                    false,
                    true,
                    null
                )
                true
            }
        }

        val notifications = findPreference<Preference>("notifications")
        val onesignalAppId = resources.getString(R.string.onesignal_app_id)
        // An empty onesignal_app_id resource turns the feature off. The notifications row is then
        // removed from the "general" category instead of getting a listener.
        if (onesignalAppId.isNotEmpty()) {
            if (notifications != null) {
                notifications.setOnPreferenceClickListener { preference: Preference? ->
                    val intent = Intent()
                    // Both branches use the same settings action, but the package name goes in
                    // under different extras: from 8.0 the "android.provider.extra.APP_PACKAGE"
                    // key, and before that the "app_package" and "app_uid" extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //for Android 8.0 and above
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                        intent.putExtra("android.provider.extra.APP_PACKAGE", requireContext().packageName)
                    } else {
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                        intent.putExtra("app_package", requireContext().packageName)
                        intent.putExtra("app_uid", requireContext().applicationInfo.uid)
                    }
                    requireContext().startActivity(intent)
                    true
                }
            }
        } else {
            val general = findPreference<PreferenceCategory>("general")
            if (notifications != null && general != null) {
                general.removePreference(notifications)
            }
        }
        if (HIDE_RATE_MY_APP) {
            val other = findPreference<PreferenceCategory>("other")
            val rateAppPref = findPreference<Preference>("rate")
            if (other != null && rateAppPref != null) {
                other.removePreference(rateAppPref)
            }
        }

        val koreksi = findPreference<Preference>("koreksi")
        if (koreksi != null) {
            koreksi.setOnPreferenceClickListener { preference: Preference? ->
                HolderActivity.startActivity(requireContext(), KoreksiFragment::class.java)
                true
            }
        }

        val widgetpria = findPreference<Preference>("widgetpria")
        if (widgetpria != null) {
            widgetpria.setOnPreferenceClickListener { preference: Preference? ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val mAppWidgetManager = requireContext().getSystemService(AppWidgetManager::class.java)
                    val myWidget = ComponentName(requireContext(), SholatWidgetProvider::class.java)
                    val extras = Bundle()
                    extras.putString("ggg", "ggg")
                    // A launcher can refuse pin requests, and this check skips the request on such
                    // launchers.
                    if (mAppWidgetManager.isRequestPinAppWidgetSupported) {
                        val pinnedWidgetCallbackIntent = Intent(requireContext(), SholatWidgetProvider::class.java)
                        val successCallback: PendingIntent
                        // From API 31 every PendingIntent must declare its mutability. Both
                        // branches make it immutable, and the newer branch also replaces the
                        // extras of an existing matching PendingIntent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Request code 0 with the same target intent means repeat taps get the
                            // same PendingIntent back rather than a new one.
                            successCallback = PendingIntent.getBroadcast(
                                requireContext(), 0,
                                pinnedWidgetCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        } else {
                            successCallback = PendingIntent.getBroadcast(
                                requireContext(), 0,
                                pinnedWidgetCallbackIntent, PendingIntent.FLAG_IMMUTABLE)
                        }
                        mAppWidgetManager.requestPinAppWidget(myWidget, extras, successCallback)
                    }
                    Toast.makeText(requireActivity(), "Widget ditambahkan ke Home Screen", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(requireActivity(), "Silahkan tambahkan widget secara manual", Toast.LENGTH_LONG).show()
                }
                true
            }
        }

        // When Config.isPria is false, the "alarmjumat" row is removed from the "shalat" category.
        if (!Config.isPria) {
            val shalat = findPreference<PreferenceCategory>("shalat")
            val alarmjumat = findPreference<Preference>("alarmjumat")
            if (shalat != null && alarmjumat != null) {
                shalat.removePreference(alarmjumat)
            }
        }

        val troubleshootAdzan = findPreference<Preference>("troubleshoot_adzan")
        if (troubleshootAdzan != null) {
            troubleshootAdzan.setOnPreferenceClickListener { preference: Preference? ->
                AdzanPermissionHelper.showAllMissingPermissionsDialog(requireActivity())
                true
            }
        }

        // Looked up once here and captured by the volume click handler.
        val nm = requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val volumeadzan = findPreference<Preference>("volumeadzan")
        if (volumeadzan != null) {
            volumeadzan.setOnPreferenceClickListener { preference: Preference? ->
                if (!nm.isNotificationPolicyAccessGranted) {
                    val alert = AlertDialog.Builder(requireActivity())
                    alert.setMessage("Harap cari aplikasi HijrahApp dan izinkan mode jangan ganggu!")
                    alert.setPositiveButton(resources.getString(R.string.ok)) { dialog: DialogInterface?, whichButton: Int ->
                        startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
                    }
                    // The dialog cannot be cancelled, so the only way out is OK, which opens the
                    // access settings.
                    alert.setCancelable(false)
                    alert.show()
                } else {
                    Helper.volumeadzan(requireContext(), prefs)
                }
                true
            }
        }

        val allowalarm = findPreference<Preference>("allowalarm")
        // Exact alarms became a user-granted permission in API 31. Below that level the row is
        // hidden instead of wired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (allowalarm != null) {
                allowalarm.setOnPreferenceClickListener { preference: Preference? ->
                    val alarmManager = requireContext().getSystemService(
                        AlarmManager::class.java)
                    // When the permission is already granted, the user gets only a toast and no
                    // screen opens.
                    if (!alarmManager.canScheduleExactAlarms()) {
                        try {
                            // Buka pengaturan izin alarm
                            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                            // The package: data URI opens this app's own permission page instead
                            // of the full list.
                            intent.setData(Uri.parse("package:" + requireContext().packageName)) // buka khusus aplikasi ini
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // fallback kalau ada device yang tidak support
                            Toast.makeText(
                                requireContext(),
                                "Tidak bisa membuka pengaturan izin alarm", Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(requireContext(), "Izin sudah aktif", Toast.LENGTH_SHORT)
                            .show()
                    }
                    true
                }
            }
        } else {
            if (allowalarm != null) {
                allowalarm.setVisible(false)
            }
        }

        val shareha = findPreference<Preference>("shareha")
        if (shareha != null) {
            // Opens CustomIntent inside HolderActivity, passing the "custom" key and the
            // two-element array exactly as given.
            shareha.setOnPreferenceClickListener { preference: Preference? ->
                HolderActivity.startActivity(
                    requireContext(),
                    CustomIntent::class.java,
                    "custom",
                    arrayOf("", "shareha")
                )
                true
            }
        }

        val isRefresh = findPreference<Preference>("isrefresh")
        if (isRefresh != null) {
            // This is the same server reload that the Hijri date handler runs for the value "9".
            isRefresh.setOnPreferenceClickListener { preference: Preference? ->
                Helper.getDataFromServer(requireActivity(), requireContext(), prefs, true)
                true
            }
        }

        val hapusdata = findPreference<Preference>("hapusdata")
        if (hapusdata != null) {
            // Deletes through the App singleton as soon as the row is tapped, with no confirmation
            // dialog first.
            hapusdata.setOnPreferenceClickListener { preference: Preference? ->
                App.getApp().deleteAllData()
                true
            }
        }

        val atursuara = findPreference<Preference>("atursuara")
        if (atursuara != null) {
            atursuara.setOnPreferenceClickListener { preference: Preference? ->
                val items = arrayOf<CharSequence>("Atur Kecepatan/intonasi", "Pilih Suara Pria/Wanita")
                val click = DialogInterface.OnClickListener { dialog: DialogInterface?, id: Int ->
                    when (id) {
                        0 -> {
                            val intonasi = Intent()
                            intonasi.action = "com.android.settings.TTS_SETTINGS"
                            intonasi.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intonasi)
                        }

                        1 -> {
                            val engine = Intent()
                            // Scoped to the Google TTS engine package, so the voice-data screen
                            // opens only when that engine is installed; otherwise a toast says so.
                            engine.setPackage("com.google.android.tts")
                            engine.action = "android.speech.tts.engine.INSTALL_TTS_DATA"
                            engine.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            try {
                                startActivity(engine)
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(requireContext(), "Tidak bisa membuka pengaturan suara", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                AlertDialog.Builder(requireActivity()).setItems(
                    items, click
                ).show()
                true
            }
        }

        val optimasibaterai = findPreference<Preference>("optimasibaterai")
        if (optimasibaterai != null) {
            optimasibaterai.setOnPreferenceClickListener { preference: Preference? ->
                val intent = Intent()
                // Opens the system list of battery optimization exemptions. No package is named,
                // so the user must find the app in that list.
                intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                startActivity(intent)
                true
            }
        }

        val tema = findPreference<Preference>("tema")
        if (tema != null) {
            tema.setOnPreferenceChangeListener { preference: Preference?, newValue: Any? ->
                val temaBaru = newValue as String
                // The value is saved by hand because the handler returns false, which stops the
                // Preference from saving it itself.
                prefs.edit().putString("tema", temaBaru).apply()
                Toast.makeText(requireContext(), "Aplikasi memuat ulang untuk penyegaran", Toast.LENGTH_SHORT).show()
                // The launch intent can be null for a package with no launcher activity.
                var launchIntent: Intent? = requireActivity().packageManager
                    .getLaunchIntentForPackage(requireActivity().packageName)
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                // Finishes this activity and those below it in the task with the same affinity, so
                // the relaunch rebuilds the UI. apply() has already updated the in-memory
                // preferences, so the new screens read the new theme.
                requireActivity().finishAffinity()
                startActivity(launchIntent!!)
                // Returns false so the Preference does not store the value a second time. The copy
                // saved above is the one used.
                false
            }
        }

        val murattalending = findPreference<Preference>("murattalending")
        if (murattalending != null) {
            murattalending.setOnPreferenceChangeListener { preference: Preference?, newValue: Any? ->
                val murattalNew = newValue as String
                // Because this handler returns false, the Preference widget does not update its
                // own shown value. Only this manual write records the choice.
                prefs.edit().putString("murattalending", murattalNew).apply()
                false
            }
        }

        val hijriDateSetting = findPreference<Preference>("hijridatesetting")
        if (hijriDateSetting != null) {
            hijriDateSetting.setOnPreferenceChangeListener { preference: Preference?, newValue: Any? ->
                val selectedHijriDate = newValue as String
                val editor: SharedPreferences.Editor = prefs.edit()
                editor.putString("hijridatesetting", selectedHijriDate)
                editor.apply()
                // For example, picking "9" stores "9" and reloads data from the server without a
                // restart. Any other value is stored, shows the toast and restarts the app the
                // same way the theme handler does.
                if (!selectedHijriDate.equals("9", ignoreCase = true)) {
                    Toast.makeText(requireContext(), "Aplikasi memuat ulang untuk penyegaran", Toast.LENGTH_SHORT).show()
                    var launchIntent: Intent? = requireActivity().packageManager
                        .getLaunchIntentForPackage(requireActivity().packageName)
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    requireActivity().finishAffinity()
                    startActivity(launchIntent!!)
                } else {
                    Helper.getDataFromServer(requireActivity(), requireContext(), prefs, true)
                }
                false
            }
        }
    }
}
