/*
 * Covers the shorts pager, VideoActivity, which pages through one ShortsFragment per video. It
 * shares the global lists in Config for ids, titles and dates with whatever opens it. The first
 * test fills those lists by tapping a post on the home feed. The second writes them directly and
 * builds the activity. Each page loads its video into a YouTube WebView through a `loadVideo(id,
 * start)` JavaScript URL, and the helpers read that URL back. The third test goes through
 * `Helper.getShortsData`, which starts the full-screen player instead of the pager.
 */
package com.talderix.hijrahapp.providers.shorts

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.MediaDriver
import com.talderix.hijrahapp.providers.videos.player.YoutubeFullScreen
import com.talderix.hijrahapp.rowWith
import com.talderix.hijrahapp.startedIntents
import com.talderix.hijrahapp.util.Helper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** The shorts pager: opened from a "#video" post of Beranda on the site's video list, each page from its "~" start. */
@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {

    /**
     * Jumps without animation, then idles so the adapter creates the page. ViewPager2's fragment
     * adapter tags each page "f" plus its item id, which is the position here. The cast fails if
     * the page is not a ShortsFragment.
     */
    private fun page(pager: VideoActivity, position: Int): ShortsFragment {
        pager.findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(position, false)
        AppDriver.idleFor(100)
        return pager.supportFragmentManager.findFragmentByTag("f$position") as ShortsFragment
    }

    /**
     * The last URL loaded into the page's player WebView, once `youtubeReady` reports the player
     * ready.
     */
    private fun loaded(page: ShortsFragment) =
        shadowOf(MediaDriver.youtubeReady(page.requireView().findViewById(R.id.youtube_player_view))).lastLoadedUrl

    @Test
    fun aVideoPostOfBerandaOpensTheSiteVideosEachFromItsStart() {
        MediaDriver.start()
        val main = AppDriver.startMain()
        val posts = AppDriver.shownPage(main)!!.requireView().findViewById<RecyclerView>(R.id.list)
        AppDriver.until("Beranda's posts") { posts.adapter!!.itemCount > 2 }
        posts.rowWith(R.id.title, "Kajian Tauhid").performClick()
        AppDriver.until("the shorts list") { shadowOf(App.app).peekNextStartedActivity() != null }
        openStarted(HolderActivity::class.java)
        val pager = openStarted(VideoActivity::class.java)
        // Opening the post fills the global list with the site's video ids.
        assertEquals(listOf("Hq7xQ2mLp01", "Hq7xQ2mLp02", "Hq7xQ2mLp03", "Ks3Tr8wNa01"), Config.urlVideoShorts)

        val first = page(pager, 0)
        assertEquals("Kajian Tauhid", first.requireView().findViewById<TextView>(R.id.shortsTitle).text.toString())
        // Only the first page starts later (30.0 s); the second page at 0.0 shows that each entry
        // has its own start.
        assertEquals("javascript:loadVideo('Hq7xQ2mLp01',30.0)", loaded(first))
        val second = page(pager, 1)
        assertEquals("javascript:loadVideo('Hq7xQ2mLp02',0.0)", loaded(second))
    }

    @Test
    fun aPanduanPageStartsAfterItsTagsAndAPageWithoutItsDateSaysTheVideoIsMissingAndCloses() {
        // These globals are overwritten without a reset, so the values persist for later code in
        // the same process.
        Config.urlVideoShorts = arrayListOf("Hq7xQ2mLp04", "Hq7xQ2mLp02")
        Config.urlTitleShorts = arrayListOf("Panduan Wudhu~8 #videopanduan", "Kisah Sahabat #video")
        // Only one date for two videos, so page 1 has no date.
        Config.urlDateShorts = arrayListOf(Date())
        val pager = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        // "Panduan Wudhu~8 #videopanduan" gives a start of 8.0, the number after "~".
        assertEquals("javascript:loadVideo('Hq7xQ2mLp04',8.0)", loaded(page(pager, 0)))
        assertTrue(!pager.isFinishing)
        page(pager, 1)
        assertEquals("Video tidak tersedia", ShadowToast.getTextOfLatestToast())
        // The missing date for page 1 shows the toast and finishes the whole pager.
        assertTrue(pager.isFinishing)
    }

    @Test
    fun aPostPastTheFirstFiftyOpensTheFullScreenPlayerAtItsStart() {
        val main = AppDriver.startMain()
        // These arguments start YoutubeFullScreen rather than the pager; the title's "~12.5"
        // becomes the float extra.
        Helper.getShortsData(main, true, "Hq7xQ2mLp05", 1, 50, "Adab Bertamu~12.5 #videopanduan")
        val play = startedIntents().first()
        assertEquals(YoutubeFullScreen::class.java.name, play.component!!.className)
        assertEquals("Hq7xQ2mLp05", play.getStringExtra("video_id"))
        assertEquals(12.5f, play.getFloatExtra("extra_time_start", 0f))
    }
}
