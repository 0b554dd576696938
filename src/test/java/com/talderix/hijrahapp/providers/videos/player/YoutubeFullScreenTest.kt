/*
 * Launches YoutubeFullScreen with a video id, a tagged title and a start time. It then follows the
 * activity through its player WebView. MediaDriver reports the player ready and feeds it player
 * states. Share and save are taken from the activity's buttons. Leaving the WebView's custom
 * full-screen view closes the activity.
 */
package com.talderix.hijrahapp.providers.videos.player

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.launch
import com.talderix.hijrahapp.providers.MediaDriver
import com.talderix.hijrahapp.startedIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The full-screen YouTube player: the video from its start time, the caption on pause, share and save, leaving. */
@RunWith(RobolectricTestRunner::class)
class YoutubeFullScreenTest {

    @Test
    fun loadsTheVideoAtItsStartShowsTheCaptionOnPauseSharesSavesAndClosesOnLeavingFullScreen() {
        // The title carries a "#video" tag and the start is a float in seconds.
        val intent = Intent(App.app, YoutubeFullScreen::class.java).putExtra("video_id", "Hq7xQ2mLp03")
            .putExtra("title", "Tata Cara Wudhu #video").putExtra("extra_time_start", 12.5f)
        val screen = launch(YoutubeFullScreen::class.java, intent)
        // The "#video" tag is cut from the shown title, but the space before it remains.
        assertEquals("Tata Cara Wudhu ", screen.findViewById<TextView>(R.id.shortsTitle).text.toString())
        // The download button is not offered on this screen.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.downloadShorts).visibility)

        val web = MediaDriver.youtubeReady(screen.findViewById(R.id.youtube_player_view))
        assertEquals("javascript:loadVideo('Hq7xQ2mLp03',12.5)", shadowOf(web).lastLoadedUrl)
        // Simulated player states: paused shows the caption, and playing makes it INVISIBLE rather
        // than GONE.
        MediaDriver.youtubeState(web, "PAUSED")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.caption).visibility)
        MediaDriver.youtubeState(web, "PLAYING")
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.caption).visibility)

        screen.findViewById<View>(R.id.shareShorts).performClick()
        // The share intent arrives wrapped in a chooser, under `EXTRA_INTENT`.
        val share = startedIntents().first().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared link is the shorts URL built from the video id.
        assertEquals("https://www.youtube.com/shorts/Hq7xQ2mLp03", share.getStringExtra(Intent.EXTRA_TEXT))
        screen.findViewById<View>(R.id.saveShorts).performClick()
        assertEquals(App.app.getString(R.string.favorite_success), ShadowToast.getTextOfLatestToast())

        // Leaving the WebView's custom full-screen view finishes the activity.
        shadowOf(web).webChromeClient!!.onHideCustomView()
        AppDriver.idle()
        assertTrue(screen.isFinishing)
    }
}
