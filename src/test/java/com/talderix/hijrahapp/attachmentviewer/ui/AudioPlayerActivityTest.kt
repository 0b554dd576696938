/*
 * Plays one audio track end to end. The service is registered for binding before the screen
 * starts, and the recorded start intent is then handed to the service by hand. The test drives
 * pause, a seek and the notification's stop action in that order, reading the service state and
 * the screen text after each step.
 */
package com.talderix.hijrahapp.attachmentviewer.ui

import android.app.Notification
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.MusicService
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.MediaDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The audio player: the track plays in MusicService in the foreground; play, pause, seek and stop. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerActivityTest {

    @Test
    fun theTrackPlaysInTheForegroundPausesSeeksAndStops() {
        MediaDriver.start()
        // The service must be registered for binding before the activity starts, so the screen's
        // bind reaches this instance.
        val service = MediaDriver.bound(MusicService::class.java)
        AudioPlayerActivity.startActivity(App.app, "https://content.example/stream/radio-sunnah", "Kajian Tauhid")
        val screen = openStarted(AudioPlayerActivity::class.java)
        // Robolectric only records the start request. Passing that intent into onStartCommand is
        // what puts the service in the foreground with the track's title.
        service.onStartCommand(shadowOf(App.app).nextStartedService, 0, 1)
        assertEquals("Kajian Tauhid", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Kajian Tauhid", screen.findViewById<TextView>(R.id.audio_title).text.toString())

        val seek = screen.findViewById<SeekBar>(R.id.audio_seek)
        val button = screen.findViewById<Button>(R.id.audio_play)
        // A maximum of 3000 is the track's length in ms. Progress above zero shows that the
        // position reaches the screen.
        AppDriver.until("the screen shows the playing track") { seek.max == 3000 && seek.progress > 0 }
        assertEquals(App.app.getString(R.string.audio_pause), button.text.toString())
        button.performClick()
        // idleFor lets the screen's timed updates run before the service and button are read.
        AppDriver.idleFor(600)
        assertFalse(service.isPlaying)
        assertEquals(App.app.getString(R.string.audio_play), button.text.toString())
        // Calls the listener directly with fromUser true, as a drag would, seeking to 2000 ms. The
        // time label then reads two of three seconds.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 2000, true)
        AppDriver.idleFor(600)
        assertEquals(2000, service.position)
        assertEquals("00:02 / 00:03", screen.findViewById<TextView>(R.id.audio_time).text.toString())

        // The first action of the foreground notification carries the stop intent. Replaying its
        // saved intent into the service must end it through stopSelf.
        service.onStartCommand(shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
