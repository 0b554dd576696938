/*
 * Tests the Hijrah Tube video lists. VideosFragment is opened either as a tab of the main screen
 * or in HolderActivity with a URL, a type and an id. Every test runs against the media backend
 * started in `@Before`. `Config.ischatting` is global, and the `@After` method resets it. The
 * title helpers read whichever of the three row layouts a row uses. The tests cover paging, the
 * long-press options, the view-mode preference, the image loader's thread and the error dialog.
 */
package com.talderix.hijrahapp.providers.videos.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.MediaDriver
import com.talderix.hijrahapp.providers.videos.api.`object`.Video
import com.talderix.hijrahapp.providers.videos.player.YoutubeFullScreen
import com.talderix.hijrahapp.row
import com.talderix.hijrahapp.startedIntents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Hijrah Tube: the Home feed, its rows and options, and the Channel and Playlist tabs. */
@RunWith(RobolectricTestRunner::class)
class VideosFragmentTest {
    /**
     * Arguments for the Home feed: the endpoint, the list type and a channel id.
     */
    private val home = arrayOf("https://content.example/ytapi3/homevid", "channel", "UCX-4mrOc5r691SzDhHtkOgw")
    /**
     * Read again on each use, so writes are seen at once.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(App.app)

    @Before
    fun server() = MediaDriver.start()

    @After
    fun locked() {
        // `ischatting` is global state; without this reset, one test's unlock would leak into the
        // next.
        Config.ischatting = false
    }

    private fun list(screen: androidx.fragment.app.Fragment) = screen.requireView().findViewById<RecyclerView>(R.id.list)

    /**
     * Each call opens a new HolderActivity and waits until the feed has at least one row.
     */
    private fun feed(vararg data: String): RecyclerView {
        val list = list(AppDriver.holderScreen(AppDriver.startHolder(VideosFragment::class.java, "youtube2", *data))!!)
        AppDriver.until("the feed") { list.adapter!!.itemCount > 0 }
        return list
    }

    /** The title a row shows, whatever its layout. */
    private fun title(row: View) = listOf(R.id.textViewHighlight, R.id.title, R.id.userVideoTitleTextView)
        .firstNotNullOf { row.findViewById<TextView>(it) }.text.toString()

    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { title(list.row(it)) }

    @Test
    fun homeListsTheFirstPageHighlightsTheFirstLoadsTheNextAtTheEndAndPlaysATap() {
        // Sets the page size to 4, so the first page is 4 rows.
        prefs.edit().putInt("homevid", 4).commit() // the page size the remote config sets
        val main = AppDriver.startMain()
        val list = list(AppDriver.openTab(main, "Hijrah Tube", "Home"))
        AppDriver.until("the first page") { list.adapter!!.itemCount > 0 }
        assertEquals(4, list.adapter!!.itemCount)
        assertNotNull(list.row(0).findViewById(R.id.textViewHighlight))
        assertEquals("Hijrah Tube Keutamaan Shalat Berjamaah", title(list.row(1)))

        // Reaching row 3, the last row of the first page, is what makes the feed request the next
        // page.
        list.row(3)
        // 4 rows plus a 3-row second page gives 7.
        AppDriver.until("the second page") { list.adapter!!.itemCount == 7 }
        assertEquals("Hijrah Tube Birrul Walidain", title(list.row(6)))
        // Waits and idles further so any extra load would land; the count staying 7 shows that no
        // third request is made.
        Thread.sleep(300)
        AppDriver.idleFor(500)
        assertEquals("the last page has no next token", 7, list.adapter!!.itemCount)

        // Tapping a row opens the full-screen player with that row's id and title.
        list.row(2).performClick()
        val play = startedIntents().first()
        assertEquals(YoutubeFullScreen::class.java.name, play.component!!.className)
        assertEquals("Hq7xQ2mLp03", play.getStringExtra("video_id"))
        assertEquals("Tata Cara Wudhu", play.getStringExtra("title"))
    }

    @Test
    fun longPressSavesDescribesSharesAndDownloadsOnlyWhileChatting() {
        val row = feed(*home).row(0)
        // Opens the long-press dialog and picks an item by index: 0 download, 1 save, 2 details, 3
        // share.
        fun option(which: Int) {
            row.performLongClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
            AppDriver.idle()
        }
        option(0)
        // Download is locked while not chatting.
        assertEquals("Fitur terkunci", ShadowToast.getTextOfLatestToast())
        Config.ischatting = true
        option(0)
        // `showedToast` checks every toast shown, not just the latest.
        assertTrue(ShadowToast.showedToast("Download via pihak ketiga"))
        option(1)
        assertEquals(App.app.getString(R.string.favorite_success), ShadowToast.getTextOfLatestToast())
        // Saving the same video twice gives the duplicate message.
        option(1)
        assertEquals(App.app.getString(R.string.favorite_duplicate), ShadowToast.getTextOfLatestToast())
        option(2)
        val detail = startedIntents().first()
        assertEquals(VideoDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("Hq7xQ2mLp01", (detail.getSerializableExtra("videoitem") as Video).id)
        // The detail screen gets the Video object and its description under "params".
        assertEquals("Sunnah-sunnah ketika makan dan minum.", detail.getStringExtra("params"))
        option(3)
        val share = startedIntents().first().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Share text is the title, a blank line, then "link: " and the watch URL.
        assertEquals("Adab Makan dan Minum\n\nlink: https://www.youtube.com/watch?v=Hq7xQ2mLp01", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun channelAndPlaylistTabsListTheirFeedsAndOpenTheirVideos() {
        val main = AppDriver.startMain()
        for ((tab, name, titles) in listOf(
            Triple("Channel", "Kajian Sunnah", listOf("Sujud Sahwi", "Adab Menuntut Ilmu", "Puasa Sunnah")),
            Triple("Playlist", "Adab Sehari-hari", listOf("Adab Makan dan Minum", "Adab Menuntut Ilmu", "Adab Bertamu")))) {
            val entries = list(AppDriver.openTab(main, "Hijrah Tube", tab))
            AppDriver.until("$tab entries") { entries.adapter!!.itemCount == 2 }
            // Entries are matched by title, since the test does not rely on their order.
            entries.row(titles(entries).indexOf(name)).performClick()
            val videos = list(AppDriver.holderScreen(openStarted(HolderActivity::class.java))!!)
            AppDriver.until("$name videos") { videos.adapter!!.itemCount > 0 }
            assertEquals(titles, titles(videos))
            // Row 1 opens with `titles[1]`, so the tapped row and the started video agree.
            videos.row(1).performClick()
            assertEquals(titles[1], startedIntents().first().getStringExtra("title"))
        }
    }

    @Test
    fun theFirstRowIsAlwaysTheHighlightAndTheOthersFollowTheViewMode() {
        val list = feed(*home)
        // `withIndex` pairs view mode 0, 1 and 2 with the title id expected for that mode.
        for ((mode, titleId) in listOf(R.id.userVideoTitleTextView, R.id.title, R.id.textViewHighlight).withIndex()) {
            prefs.edit().putInt("viewmode_VideosFragment", mode).commit()
            // Forces a rebind so the new mode applies to rows already shown.
            list.adapter!!.notifyDataSetChanged()
            AppDriver.idleFor(100)
            // Row 0 keeps the highlight layout in every mode.
            assertNotNull(list.row(0).findViewById(R.id.textViewHighlight))
            assertNotNull("mode $mode", list.row(1).findViewById(titleId))
        }
    }

    @Test
    fun reopeningTheFeedStartsNoNewThumbnailLoader() {
        // Counts the image loader's dispatcher threads by their thread name.
        fun loaders() = Thread.getAllStackTraces().keys.count { it.name == "Picasso-Dispatcher" }
        feed(*home)
        val once = loaders()
        feed(*home)
        // A second open must reuse the same loader rather than add a thread.
        assertEquals(once, loaders())
    }

    @Test
    fun aFeedThatCannotBeLoadedSaysSo() {
        // An unknown channel id makes the load fail.
        AppDriver.startHolder(VideosFragment::class.java, "youtube2", "https://content.example/ytapi3/homevid", "channel", "UCunknown")
        AppDriver.until("the message") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(App.app.getString(R.string.dialog_connection_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
