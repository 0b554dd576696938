/*
 * Checks the radio screen end to end on Robolectric, from choosing a station to playing it and
 * stopping it from the notification. A `@Before` method starts the media backend and keeps the
 * bound RadioService. Each play goes through the `play` helper: it taps the button, takes the
 * start intent the screen sent, and hands that intent to the service by hand. The tests then read
 * state from the screen, the service and its shadow. The first test goes through the drawer and a
 * microphone refusal. The second starts HolderActivity directly with a station URL and title.
 */
package com.talderix.hijrahapp.providers.radio.ui

import android.Manifest
import android.app.Notification
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.MusicService
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.MediaDriver
import com.talderix.hijrahapp.providers.radio.player.RadioService
import com.talderix.hijrahapp.row
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Radio Streaming: a station plays in RadioService, in the foreground with its notification, until stopped. */
@RunWith(RobolectricTestRunner::class)
class RadioFragmentTest {
    /**
     * Shared by the helper and both tests, so `play` and the assertions see the same service
     * instance.
     */
    private lateinit var service: RadioService

    /** The service, as Android creates it for the screen's binding. */
    @Before
    fun service() {
        // The media backend must be running before binding, so that the service has a stream to
        // reach.
        MediaDriver.start()
        service = MediaDriver.bound(RadioService::class.java)
    }

    /** Taps play and hands the start to the service, as Android does. */
    private fun play(screen: View) {
        screen.findViewById<Button>(R.id.radio_play).performClick()
        // Drains the queue of started services and keeps the last one, so an earlier entry cannot
        // be taken for the play start; `last()` throws if the tap started nothing.
        val start = generateSequence { shadowOf(App.app).nextStartedService }.last() // after the screen's binding
        assertEquals(RadioService::class.java.name, start.component!!.className)
        // The start intent is delivered here with start id 1, which makes the service act on it.
        service.onStartCommand(start, 0, 1)
        // `position > 0` is the first sign the stream is really playing, not just preparing.
        AppDriver.until("the station plays") { service.position > 0 }
        // Gives the screen 600 ms of looper time to reflect the playing state before callers
        // assert on the button and level view.
        AppDriver.idleFor(600)
    }

    @Test
    fun aStationDeniedTheMicrophonePlaysWithoutVisualizerInTheForegroundUntilStopped() {
        val main = AppDriver.startMain()
        // Denied before the station is opened, so HolderActivity has to ask for the permission and
        // gets refused.
        shadowOf(App.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        AppDriver.openDrawerEntry(main, "Radio Streaming")
        val stations = AppDriver.shownPage(main)!!.requireView().findViewById<RecyclerView>(R.id.list)
        AppDriver.until("the stations") { stations.adapter!!.itemCount == 2 }
        stations.row(0).performClick()
        val holder = openStarted(HolderActivity::class.java)
        val asked = shadowOf(holder).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        // No screen is shown while the permission request is pending.
        assertNull(AppDriver.holderScreen(holder))
        // The refusal is delivered by hand with the request code the activity used.
        holder.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        AppDriver.idle()
        assertEquals("Visualizer di non-aktifkan!", ShadowToast.getTextOfLatestToast())
        // A refused microphone turns the `visualizer` preference off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(App.app).getBoolean("visualizer", true))
        val radio = AppDriver.holderScreen(holder) as RadioFragment
        // With the visualizer off, the fragment lists no permissions, so reopening it would not
        // ask again.
        assertEquals("not asked again", 0, radio.requiredPermissions().size)
        val screen = radio.requireView()
        assertEquals("Radio Sunnah", screen.findViewById<TextView>(R.id.radio_title).text.toString())

        play(screen)
        assertEquals("https://content.example/stream/radio-sunnah", service.url)
        assertEquals(App.app.getString(R.string.audio_pause), screen.findViewById<Button>(R.id.radio_play).text.toString())
        // The level view stays hidden because the visualizer is disabled.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.radio_level).visibility)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Radio Sunnah", notification.extras.getString(Notification.EXTRA_TITLE))

        // The notification's first action is delivered as start id 2; it takes the service out of
        // the foreground and ends it with stopSelf.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun withTheMicrophoneAllowedTheVisualizerShowsWhileTheStationPlays() {
        // Opens the station directly with the URL and title as arguments, skipping the list and
        // the permission flow.
        val holder = AppDriver.startHolder(RadioFragment::class.java, "radio", "https://content.example/stream/radio-muslim", "Radio Muslim")
        val screen = AppDriver.holderScreen(holder)!!.requireView()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.radio_level).visibility)
        play(screen)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.radio_level).visibility)
        // A second tap on the same button pauses; the 600 ms idle lets the pause reach the service
        // and the button label.
        screen.findViewById<Button>(R.id.radio_play).performClick()
        AppDriver.idleFor(600)
        assertFalse(service.isPlaying)
        assertEquals(App.app.getString(R.string.audio_play), screen.findViewById<Button>(R.id.radio_play).text.toString())
    }
}
