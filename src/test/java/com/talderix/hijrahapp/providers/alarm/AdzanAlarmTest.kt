/*
 * Exercises the adzan alarms against Robolectric's AlarmManager, NotificationManager and
 * AudioManager. The prayer screen's row options create or change exact alarms. AlarmReceiver
 * receives the saved intents of those alarms and posts the notification, and AlarmDismiss or a
 * follow-up alarm restores the volume. DailyPrayerUpdateReceiver rearms the set, and the alarm
 * tab's editor writes to DatabaseHelper. Each test starts from a fresh alarm database with exact
 * alarms allowed and the default zone fixed. Alarms are told apart by their label or by the
 * receiver class their pending intent names.
 */
package com.talderix.hijrahapp.providers.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.alarm.data.DatabaseHelper
import com.talderix.hijrahapp.providers.alarm.model.Alarm
import com.talderix.hijrahapp.providers.alarm.service.AlarmDismiss
import com.talderix.hijrahapp.providers.alarm.service.AlarmReceiver
import com.talderix.hijrahapp.providers.alarm.service.DailyPrayerUpdateReceiver
import com.talderix.hijrahapp.providers.alarm.service.LoadAlarmsService
import com.talderix.hijrahapp.providers.alarm.ui.AddEditAlarmActivity
import com.talderix.hijrahapp.providers.alarm.ui.AlarmLandingPageActivity
import com.talderix.hijrahapp.providers.alarm.ui.MainFragmentAlarm
import com.talderix.hijrahapp.providers.qibla.CalculationMethod
import com.talderix.hijrahapp.providers.qibla.Coordinates
import com.talderix.hijrahapp.providers.qibla.FragmentSholat
import com.talderix.hijrahapp.providers.qibla.PrayerPlace
import com.talderix.hijrahapp.providers.qibla.PrayerTimes
import com.talderix.hijrahapp.providers.qibla.data.DateComponents
import com.talderix.hijrahapp.util.AdzanScheduler
import kotlinx.datetime.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone

/** Adzan alarms: scheduling, the notification, dismissal, the daily recompute and the alarm list. */
@RunWith(RobolectricTestRunner::class)
class AdzanAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The shadow is kept because the tests read its list of scheduled alarms.
     */
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        // Each test needs an empty alarm table; leftovers from another test would change the
        // counts.
        PrayerPlace.freshAlarmDatabase()
        // Alarm clocks are exact alarms, so they must be permitted before the scheduler sets them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // A fixed zone keeps hour checks, such as the 3 o'clock alarm, and the weekday arithmetic
        // independent of the machine running the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"))
    }

    /** The adzan alarms set in the AlarmManager, with the alarm each one carries. */
    private fun adzan() = alarmManager.scheduledAlarms.filter { it.alarmClockInfo != null }.map {
        // Only entries with AlarmClockInfo count as adzan alarms. The stored Alarm is read from
        // the pending intent's bundle_extra under alarm_key, so each pair holds the system entry
        // and its alarm.
        it to shadowOf(it.operation).savedIntent.getBundleExtra("bundle_extra")!!.getParcelable<Alarm>("alarm_key")!!
    }

    /**
     * Fires the first scheduled alarm whose label contains the name by handing its saved intent
     * straight to a new AlarmReceiver.
     */
    private fun ring(label: String) = AlarmReceiver().onReceive(app, shadowOf(adzan().first { it.second.label!!.contains(label) }.first.operation).savedIntent)

    /** Taps a prayer row of the prayer screen and picks one of its adzan options. */
    private fun chooseOption(screen: FragmentSholat, position: Int, option: Int) {
        // The row view is built from the adapter because performItemClick needs a view. The tap
        // opens a list dialog whose entry at option is then clicked.
        screen.listView.performItemClick(screen.listAdapter!!.getView(position, null, screen.listView), position, position.toLong())
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, option.toLong())
        // Idling lets the rescheduling finish before the caller reads the alarms.
        AppDriver.idle()
    }

    private fun prayerScreen(): FragmentSholat {
        // Saves a place first so the screen has coordinates to compute the day's times from.
        PrayerPlace.save("-6.2", "106.8", "Jakarta")
        return AppDriver.holderScreen(AppDriver.startHolder(FragmentSholat::class.java, "shalat", "")) as FragmentSholat
    }

    @Test
    fun eachEnabledPrayerGetsAnExactAlarmAndTheRowOptionsChangeThem() {
        val screen = prayerScreen()
        chooseOption(screen, 3, 4) // Ashar: "Nonaktif"
        // With Ashar turned off, the four other prayers remain.
        val set = adzan()
        // The AlarmManager lists its alarms in no set order (it depends on the day and hour of the run).
        assertEquals(listOf("Subuh", "Dzuhur", "Maghrib", "Isya").sorted(), set.map { it.second.label!!.split(" ")[1] }.sorted())
        // Every alarm must lie in the future and wake the device on wall-clock time.
        assertTrue(set.all { it.first.triggerAtTime > System.currentTimeMillis() && it.first.type == AlarmManager.RTC_WAKEUP })
        // The system's "next alarm" opens the landing page.
        val landing = shadowOf(set[0].first.alarmClockInfo!!.showIntent).savedIntent
        // Building the page from that show intent and finding its window shown proves the intent
        // opens a working page.
        assertTrue(Robolectric.buildActivity(AlarmLandingPageActivity::class.java, landing).setup().get().window.decorView.isShown)

        chooseOption(screen, 3, 1) // Ashar back on, with the phone's ringtone
        // opsi holds the chosen option, 1 after re-enabling. single() also proves no second Ashar
        // alarm was left behind.
        assertEquals(1, adzan().single { "Ashar" in it.second.label!! }.second.opsi)
    }

    @Test
    fun theAlarmPostsTheAdzanAndDismissingRestoresTheVolume() {
        val screen = prayerScreen()
        chooseOption(screen, 0, 0) // Subuh: "Suara adzan"
        val notifications = app.getSystemService(NotificationManager::class.java)
        val audio = app.getSystemService(AudioManager::class.java)
        // Policy access and a starting volume of 2 let the test see the receiver change the
        // notification volume and put it back.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0)

        ring("Subuh")
        // Reads the notification posted under id 1001.
        val shown = shadowOf(notifications).getNotification(1001)
        assertTrue(shown.extras.getString("android.title")!!.startsWith("Saatnya Subuh "))
        val subuhSound = Uri.parse("android.resource://${app.packageName}/${R.raw.subuhadzan}")
        // The sound is checked on the channel the notification uses; Subuh gets its own raw adzan
        // file.
        assertEquals(subuhSound, notifications.getNotificationChannel(shown.channelId).sound)
        // Integer division: for a maximum of 7 the expected volume is 3.
        assertEquals("the adzan volume is half", audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))

        // Sends the notification's delete intent, as a swipe-away would, to AlarmDismiss, which
        // must restore the saved volume of 2.
        AlarmDismiss().onReceive(app, shadowOf(shown.deleteIntent).savedIntent)
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))

        // Switching Subuh to the silent option before it rings again must leave both the channel
        // and the notification without sound.
        chooseOption(screen, 0, 3) // "Tanpa suara (notif aja)"
        ring("Subuh")
        val silent = shadowOf(notifications).getNotification(1001)
        assertNull(notifications.getNotificationChannel(silent.channelId).sound)
        assertNull(silent.sound)

        // Once the adzan has played, an alarm of its own (not the ended receiver) restores the volume.
        val reset = alarmManager.scheduledAlarms.single {
            // The reset alarm is the one without AlarmClockInfo that names AlarmReceiver. single()
            // also fails if it was armed twice.
            it.alarmClockInfo == null && shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name
        }
        // It must fall 200 to 220 seconds from now, a window that absorbs the time the test itself
        // takes.
        assertTrue(reset.triggerAtTime - System.currentTimeMillis() in 200_000L..220_000L)
        // Firing it must bring the volume back to 2 without any dismissal.
        AlarmReceiver().onReceive(app, shadowOf(reset.operation).savedIntent)
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
    }

    @Test
    fun theDailyRecomputeIsArmedAtStartRunsOnceADayAndAfterABoot() {
        // Daily recompute alarms are those whose intent targets DailyPrayerUpdateReceiver.
        fun daily() = alarmManager.scheduledAlarms.filter {
            shadowOf(it.operation).savedIntent.component?.className == DailyPrayerUpdateReceiver::class.java.name
        }
        // Exactly one is already set before any screen has run, so it is armed when the
        // application starts.
        val armed = daily().single()
        assertTrue(armed.triggerAtTime > System.currentTimeMillis())
        // Saving the place gives the recompute coordinates to compute the five prayer times from.
        PrayerPlace.save("-6.2", "106.8", "Jakarta")

        DailyPrayerUpdateReceiver().onReceive(app, shadowOf(armed.operation).savedIntent)
        // All five prayers get alarms, and the daily alarm is rearmed rather than added a second
        // time.
        assertEquals(5, adzan().size)
        assertEquals(1, daily().size)
        // Turning off alarm0 would drop one prayer if a recompute ran. A second plain call on the
        // same day keeps five, and only the boot intent recomputes, leaving four.
        prefs.edit().putBoolean("alarm0", false).commit()
        DailyPrayerUpdateReceiver().onReceive(app, Intent())
        assertEquals("once a day", 5, adzan().size)
        DailyPrayerUpdateReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("again after a boot", 4, adzan().size)
    }

    @Test
    fun menGetAJumatAlarmOnFridaysAndRemindersComeEarly() {
        // Today's times for Jakarta with the Singapore method parameters, read from the same
        // preferences the scheduler uses.
        val times = PrayerTimes(Coordinates(-6.2, 106.8), DateComponents.from(Clock.System.now()), CalculationMethod.SINGAPORE.parameters, prefs)
        AdzanScheduler.setAdzan(app, true, times, prefs)
        assertTrue("without the Jum'at alarm Dzuhur keeps Friday",
            DatabaseHelper.getInstance(app).alarms.single { it.label!!.startsWith("Saatnya Dzuhur") }.getDay(Alarm.FRI))
        // Turns on the Jum'at alarm and a reminder for "2" 600000 ms (ten minutes) early.
        // Rescheduling then rewrites the stored alarms.
        prefs.edit().putBoolean("alarmjumat", true).putStringSet("reminderpray", setOf("2")).putString("remindertime", "600000").commit()
        AdzanScheduler.setAdzan(app, true, times, prefs)
        val stored = DatabaseHelper.getInstance(app).alarms
        val dzuhur = stored.single { it.label!!.startsWith("Saatnya Dzuhur") }
        val jumat = stored.single { it.label!!.startsWith("Jum'at") }
        // getDay runs from Monday 1 to Sunday 7, so index 4 is Friday. Dzuhur loses only that day,
        // and the Jum'at alarm has only that day.
        assertEquals(listOf(true, true, true, true, false, true, true), (1..7).map { dzuhur.getDay(it) })
        assertEquals(listOf(Alarm.FRI), (1..7).filter { jumat.getDay(it) })
        val reminder = stored.single { it.label == "Dzuhur > SEBENTAR LAGI!" }
        // The reminder sits exactly 600000 ms before Dzuhur, and its opsi is 2.
        assertEquals(times.dhuhr.toEpochMilliseconds() - 600_000, reminder.time)
        assertEquals(2, reminder.opsi)
    }

    @Test
    fun anAlarmRingsNextOnItsNextDayAtTheSameClockTimeAndNotAtAllWithoutDays() {
        // Starts from an hour ago so the trigger time has already passed.
        val passed = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -1) }
        val tomorrow = (passed.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
        // setReminderAlarm moves a past trigger forward and writes the new time back into the
        // alarm, which the asserts then read.
        val everyDay = Alarm(1, passed.timeInMillis, *(1..7).toList().toIntArray())
        AlarmReceiver.setReminderAlarm(app, everyDay)
        // An every-day alarm set an hour ago moves to the same clock time tomorrow.
        assertEquals(tomorrow.timeInMillis, everyDay.time)
        // Maps Calendar's Sunday 1..Saturday 7 onto Monday 1..Sunday 7. Sunday gives (1+5)%7+1 =
        // 7, and Monday gives (2+5)%7+1 = 1.
        val weekday = (passed.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 // Monday 1 .. Sunday 7
        val weekly = Alarm(2, passed.timeInMillis, weekday)
        AlarmReceiver.setReminderAlarm(app, weekly)
        // An alarm set only for today's weekday, with its time already passed, moves a full week
        // ahead.
        assertEquals(passed.timeInMillis + 7 * 86_400_000L, weekly.time)
        // A trigger left from days ago (the phone was off) also moves on to the next day ahead.
        val stale = Alarm(4, passed.timeInMillis - 10 * 86_400_000L, *(1..7).toList().toIntArray())
        AlarmReceiver.setReminderAlarm(app, stale)
        assertEquals(tomorrow.timeInMillis, stale.time)
        // An alarm with no days schedules nothing, even though its time is in the future, so only
        // the three earlier alarms are set.
        AlarmReceiver.setReminderAlarm(app, Alarm(3, tomorrow.timeInMillis))
        assertEquals(3, adzan().size)
    }

    /** Runs the alarm loads that the screens asked for, as the system would, and waits for their answer. */
    private fun runLoads() {
        // Robolectric records service starts without running them, so each recorded
        // LoadAlarmsService start is run here until none is left.
        while (true) {
            val load = shadowOf(app).nextStartedService ?: break
            Robolectric.buildService(LoadAlarmsService::class.java, load).create().startCommand(0, 1)
        }
        // Twenty rounds of a 20 ms real sleep and 20 ms of looper time give the load's answer room
        // to arrive before the view is checked.
        repeat(20) { Thread.sleep(20); AppDriver.idleFor(20) }
    }

    private fun editor(): AddEditAlarmActivity {
        // The editor is taken from the recorded activity starts and checked to be
        // AddEditAlarmActivity before it is built.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AddEditAlarmActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(AddEditAlarmActivity::class.java, intent).setup().get().also { AppDriver.idle() }
    }

    @Test
    fun theAlarmTabAddsEditsAndDeletesAlarms() {
        AppDriver.grantAll()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppDriver.idle()
        AppDriver.openDrawerEntry(main.get(), "Waktu Shalat & Qiblat")
        // The pager's second page is the alarm tab.
        main.get().findViewById<ViewPager2>(R.id.viewpager).currentItem = 1
        AppDriver.idle()
        val tab = AppDriver.shownPage(main.get()) as MainFragmentAlarm
        val list = tab.requireView().findViewById<RecyclerView>(R.id.recycler)
        val empty = tab.requireView().findViewById<View>(R.id.empty_view)
        // The list fills only through the load service, so the empty view is read after runLoads.
        runLoads()
        assertEquals(View.VISIBLE, empty.visibility)

        tab.requireView().findViewById<View>(R.id.fab).performClick()
        val add = editor()
        // Sets 03:15, a label and Monday only. Saving must show the update toast, store one alarm
        // and schedule it for 3 o'clock local time.
        add.findViewById<TimePicker>(R.id.edit_alarm_time_picker).apply { hour = 3; minute = 15 }
        add.findViewById<EditText>(R.id.edit_alarm_label).setText("Tahajud")
        add.findViewById<CheckBox>(R.id.edit_alarm_mon).isChecked = true
        add.findViewById<Button>(R.id.simpan).performClick()
        assertEquals(app.getString(R.string.update_complete), ShadowToast.getTextOfLatestToast())
        val saved = DatabaseHelper.getInstance(app).alarms.single()
        assertEquals("Tahajud", saved.label)
        assertEquals(listOf(Alarm.MON), (1..7).filter { saved.getDay(it) })
        assertEquals(3, Calendar.getInstance().apply { timeInMillis = adzan().single().first.triggerAtTime }.get(Calendar.HOUR_OF_DAY))

        // Cycling the activity through stop and start makes the tab ask for a fresh load, which
        // brings in the new alarm.
        main.pause().stop().start().resume()
        runLoads()
        assertEquals(View.GONE, empty.visibility)
        // The row is created and bound through the adapter by hand rather than read from the
        // laid-out list.
        val holder = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(holder, 0)
        assertEquals("Tahajud", holder.itemView.findViewById<android.widget.TextView>(R.id.ar_label).text)
        // Tapping the row opens the editor for that alarm. Saving the new label must update the
        // same single stored alarm.
        holder.itemView.performClick()
        val edit = editor()
        edit.findViewById<EditText>(R.id.edit_alarm_label).setText("Witir")
        edit.findViewById<Button>(R.id.simpan).performClick()
        assertEquals("Witir", DatabaseHelper.getInstance(app).alarms.single().label)

        // Delete asks for confirmation. Only the positive button removes the alarm and shows
        // delete_complete.
        holder.itemView.performClick()
        editor().findViewById<Button>(R.id.hapus).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals(app.getString(R.string.delete_complete), ShadowToast.getTextOfLatestToast())
        assertTrue(DatabaseHelper.getInstance(app).alarms.isEmpty())
        // After the deletion, a fresh load leaves the list empty again.
        runLoads()
        assertEquals(View.VISIBLE, empty.visibility)
    }
}
