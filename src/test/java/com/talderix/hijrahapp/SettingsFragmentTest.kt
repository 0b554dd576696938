/*
 * Robolectric tests that drive SettingsFragment by preference key, inside HolderActivity or from
 * the drawer, and check each key's effect: intents started, dialogs and toasts shown, values
 * stored, files deleted and app restarts. click() empties the started-activity queue before it
 * clicks, so a later startedIntents() call sees only what that click started. A restart means
 * MainActivity was started while the holder is finishing.
 */
package com.talderix.hijrahapp

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Intent
import android.provider.Settings
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.tabs.TabLayout
import com.talderix.hijrahapp.providers.CustomIntent
import com.talderix.hijrahapp.providers.qibla.KoreksiFragment
import com.talderix.hijrahapp.providers.web.WebviewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import standin.StandInServer

/** Each key of the settings does what SettingsFragment says. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    @Before
    fun setUp() {
        StandInServer.start()
        agreePrivacy()
    }

    /**
     * Puts the static theme fields back after each test: TEMA 3 takes the last branch of
     * ThemeUtils.setTheme, AppTheme, and MODEMALAM false keeps the night theme off.
     */
    @After
    fun lightTheme() {
        Config.MODEMALAM = false
        Config.TEMA = 3
    }

    /**
     * Set by settings() and read by restarted(), so restarted() needs settings() to have run in
     * the same test.
     */
    private lateinit var holder: HolderActivity

    private fun settings(): SettingsFragment {
        holder = AppDriver.startHolder(SettingsFragment::class.java)
        return AppDriver.holderScreen(holder) as SettingsFragment
    }

    private fun SettingsFragment.click(key: String) {
        startedIntents()
        findPreference<Preference>(key)!!.performClick()
        AppDriver.idle()
    }

    /**
     * startedIntents() lists the newest first, so last() is the first activity started since the
     * previous drain.
     */
    private fun restarted() = startedIntents().last().component!!.className == MainActivity::class.java.name && holder.isFinishing

    @Test
    fun theDrawerOpensTheSettingsWhoseEntriesOpenTheirScreens() {
        val main = AppDriver.startMain()
        AppDriver.openDrawerEntry(main, "Pengaturan")
        val settings = AppDriver.shownPage(main) as SettingsFragment
        assertNull("no notification setting without a OneSignal app", settings.findPreference<Preference>("notifications"))
        // With exact alarms not allowed, allowalarm must open the exact-alarm request screen,
        // which is the last expected action.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val opened = listOf("rate", "licenses", "koreksi", "shareha", "optimasibaterai", "allowalarm").map { key ->
            settings.click(key)
            val intent = startedIntents().last()
            // An intent without an action is identified by its FRAGMENT_CLASS extra instead; this
            // covers the in-app screens in the expected list.
            intent.action ?: intent.getSerializableExtra(MainActivity.FRAGMENT_CLASS)
        }
        assertEquals(listOf(Intent.ACTION_VIEW, WebviewFragment::class.java, KoreksiFragment::class.java, CustomIntent::class.java,
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM), opened)

        settings.click("atursuara")
        // Item 0 of the voice dialog must start the system text-to-speech settings by action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("com.android.settings.TTS_SETTINGS", startedIntents().last().action)

        settings.click("version")
        settings.click("version")
        // After the second tap on version, the last started intent wraps the share intent in
        // EXTRA_INTENT, and that intent carries the subject and text.
        val token = startedIntents().last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("App Token", token.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(token.getStringExtra(Intent.EXTRA_TEXT)!!.isNotEmpty())

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so
        // item 1 fails and the app must answer with a toast.
        shadowOf(main.application).checkActivities(true) // no Google voice engine on this device
        settings.click("atursuara")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("Tidak bisa membuka pengaturan suara", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theThemeAndAHijriOffsetAreStoredAndRestartTheApp() {
        for ((key, value) in listOf("tema" to "0", "hijridatesetting" to "1")) {
            val settings = settings()
            startedIntents()
            // false tells the preference not to save the value itself; the value is still found
            // stored, so the listener writes it before restarting.
            assertFalse(settings.findPreference<Preference>(key)!!.callChangeListener(value))
            assertEquals(value, PreferenceManager.getDefaultSharedPreferences(holder).getString(key, null))
            assertTrue(key, restarted())
        }
        // the night theme's selected tab reads on the tab bar
        val tabs = AppDriver.startMain().also { AppDriver.openDrawerEntry(it, "Alquran") }.findViewById<TabLayout>(R.id.tabs)
        // The bar colour is the fill of the TabLayout's MaterialShapeDrawable background; the
        // selected tab's text must contrast with it at more than 3:1.
        val bar = (tabs.background as MaterialShapeDrawable).fillColor!!.defaultColor
        assertTrue(ColorUtils.calculateContrast(tabs.tabTextColors!!.getColorForState(intArrayOf(android.R.attr.state_selected), 0), bar) > 3)
    }

    @Test
    fun refreshingFetchesTheRemoteConfigThenRestarts() {
        // Both the refresh key and a hijri offset of 9 must show a progress dialog, fetch beras1
        // and restart.
        for (refresh in listOf<(SettingsFragment) -> Unit>({ it.click("isrefresh") }, { it.findPreference<Preference>("hijridatesetting")!!.callChangeListener("9") })) {
            val settings = settings()
            val prefs = PreferenceManager.getDefaultSharedPreferences(holder)
            // beras1 is removed first, so the value read afterwards can only come from this
            // refresh.
            prefs.edit().remove("beras1").commit()
            refresh(settings)
            assertTrue("the progress dialog", ShadowDialog.getShownDialogs().any { it is ProgressDialog })
            // until() mixes real sleeps with looper time, so the background fetch can answer
            // before the holder finishes.
            AppDriver.until("the restart") { holder.isFinishing }
            assertEquals("14500", prefs.getString("beras1", null))
            assertTrue(restarted())
        }
    }

    @Test
    fun theAboutTextAndTheAdzanVolumeShowTheirDialogs() {
        val settings = settings()
        settings.click("about")
        assertEquals(holder.getString(R.string.about_header), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())

        // Without notification policy access, the key first asks, and its positive button opens
        // the access settings; once access is granted, the same key shows a SeekBar dialog.
        settings.click("volumeadzan")
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(ask.findViewById<TextView>(android.R.id.message).text.startsWith("Harap cari aplikasi HijrahApp"))
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, startedIntents().last().action)

        shadowOf(holder.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        settings.click("volumeadzan")
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view is SeekBar)
    }

    @Test
    fun deletingDataRemovesTheDownloadsAndTheWidgetAndMurattalKeysAct() {
        val settings = settings()
        // A file under data/murattal in the external files dir must be gone after hapusdata.
        val download = File(holder.getExternalFilesDir(null), "data/murattal/001.mp3")
        download.parentFile!!.mkdirs()
        download.writeText("x")
        settings.click("hapusdata")
        assertFalse(download.exists())

        settings.click("widgetpria")
        assertEquals("Widget ditambahkan ke Home Screen", ShadowToast.getTextOfLatestToast())

        // murattalending also returns false from its listener, yet its value is found stored as 1.
        assertFalse(settings.findPreference<Preference>("murattalending")!!.callChangeListener("1"))
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(holder).getString("murattalending", null))
    }
}
