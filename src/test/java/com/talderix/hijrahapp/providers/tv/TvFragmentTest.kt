/*
 * Checks the TV screen, which plays a stream URL in an ExoPlayer PlayerView inside HolderActivity
 * or the main activity. The screen opens full screen and hides the action bar. Its play/pause and
 * full-screen buttons flip `playWhenReady` and the bar. Going to the background and back puts a
 * new player on the same view. The second test shows that switching to another drawer section
 * undoes the full-screen window changes.
 */
package com.talderix.hijrahapp.providers.tv

import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ui.PlayerView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.drawer.NavItem
import com.talderix.hijrahapp.providers.MediaDriver
import com.talderix.hijrahapp.row
import com.talderix.hijrahapp.startedIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** TV Streaming: a station from the list plays its stream, pauses, leaves full screen, and plays again after the background; leaving it gives the bars back. */
@RunWith(RobolectricTestRunner::class)
class TvFragmentTest {

    @Test
    fun aStationPlaysItsStreamTogglesAndPlaysAgainAfterTheBackground() {
        MediaDriver.start()
        val main = AppDriver.startMain()
        AppDriver.openDrawerEntry(main, "TV Streaming")
        val stations = AppDriver.shownPage(main)!!.requireView().findViewById<RecyclerView>(R.id.list)
        // The station list loads asynchronously, so the test waits for both rows.
        AppDriver.until("the stations") { stations.adapter!!.itemCount == 2 }
        val row = stations.row(0)
        assertEquals("Hijrah TV", row.findViewById<TextView>(R.id.title).text.toString())
        row.performClick()
        // The row's tap only records the intent; the test builds HolderActivity from it by hand.
        val holder = Robolectric.buildActivity(HolderActivity::class.java, startedIntents().first()).setup()
        AppDriver.idle()
        val view = (AppDriver.holderScreen(holder.get()) as TvFragment).requireView()
        val playerView = view.findViewById<PlayerView>(R.id.player_view)
        val player = playerView.player!!
        assertEquals("https://content.example/stream/hijrah-tv", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        AppDriver.until("the stream plays") { player.isPlaying }
        // The player must have read the stream far enough to report a video track group.
        assertTrue("the video track is read", player.currentTracks.groups.any { it.type == C.TRACK_TYPE_VIDEO })
        assertEquals(View.GONE, view.findViewById<View>(R.id.progressBar).visibility)
        // The screen opens in full screen, which hides the action bar.
        assertFalse("opens in full screen", holder.get().supportActionBar!!.isShowing)

        val button = view.findViewById<View>(R.id.btn_play_pause)
        // Each tap flips `playWhenReady`, so two taps restore it.
        button.performClick()
        assertFalse(player.playWhenReady)
        button.performClick()
        assertTrue(player.playWhenReady)
        val fullScreen = view.findViewById<TextView>(R.id.layarpenuh)
        // The full-screen toggle shows and hides the action bar again in pairs.
        fullScreen.performClick()
        assertTrue(holder.get().supportActionBar!!.isShowing)
        fullScreen.performClick()
        assertFalse(holder.get().supportActionBar!!.isShowing)

        // A stop followed by a start, as when the app goes to the background and returns.
        holder.pause().stop()
        holder.start().resume()
        AppDriver.idle()
        val again = playerView.player!!
        // A different instance shows the player is released on stop and rebuilt on start, with the
        // same URL.
        assertNotSame(player, again)
        assertEquals("https://content.example/stream/hijrah-tv", again.currentMediaItem!!.localConfiguration!!.uri.toString())
        AppDriver.until("the stream plays again") { again.isPlaying }
    }

    @Test
    fun leavingTheFullScreenStreamForAnotherSectionGivesTheBarsBack() {
        MediaDriver.start()
        val main = AppDriver.startMain()
        // Selects a single TV entry through the drawer callback, so no list is involved.
        main.menuItemClicked(listOf(NavItem("TV", TvFragment::class.java, "stream", arrayOf("https://content.example/stream/hijrah-tv"))), 0, false)
        AppDriver.idle()
        assertTrue(AppDriver.shownPage(main) is TvFragment)
        assertFalse(main.supportActionBar!!.isShowing)
        AppDriver.openDrawerEntry(main, "Murratal Quran")
        AppDriver.until("the other section") { AppDriver.shownPage(main) !is TvFragment }
        assertTrue(main.supportActionBar!!.isShowing)
        // Both flags are masked together; a zero result means the screen cleared full screen and
        // keep-screen-on alike.
        val fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        assertEquals(0, main.window.attributes.flags and fullScreen)
        // The drawer gets its system-window insets back once the TV section is gone.
        assertTrue(main.findViewById<View>(R.id.drawer).fitsSystemWindows)
    }
}
