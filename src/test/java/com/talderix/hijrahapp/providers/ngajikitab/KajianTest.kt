/*
 * Drives the audio-lecture screens through Robolectric against feeds served by StandInServer: the
 * Tematik list with its search, the Kajian Kitab list of meetings grouped per kitab, and what the
 * user sees when a feed cannot be loaded. Each test starts either from the main activity through
 * AppDriver or from a holder activity through startHolder. It then waits with AppDriver.until for
 * data or a dialog and checks the rendered rows. A tap is verified by reading the next started
 * activity, which must be the audio player carrying the talk's title and URL as extras.
 */
package com.talderix.hijrahapp.providers.ngajikitab

import android.app.Activity
import android.view.View
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.MusicService
import com.talderix.hijrahapp.attachmentviewer.ui.AudioPlayerActivity
import com.talderix.hijrahapp.providers.MaktabahDriver
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class KajianTest {

    /**
     * Runs before each test, so every test begins with the feed server up, including the one that
     * stops it midway.
     */
    @Before
    fun server() = StandInServer.start()

    /** The talk the tap gave the audio player, as title to URL. */
    private fun played(from: Activity): Pair<String, String> {
        // nextStartedActivity hands back the oldest started intent not yet taken, so this is
        // called once per test, right after the tap.
        val player = shadowOf(from).nextStartedActivity
        // The component is checked before the extras are read, so a tap that opens the wrong
        // screen fails here rather than on a missing extra.
        assertEquals(AudioPlayerActivity::class.java.name, player.component!!.className)
        // Both extras are force-unwrapped: a missing title or URL throws instead of comparing
        // against null.
        return player.getStringExtra(MusicService.EXTRA_TITLE)!! to player.getStringExtra(MusicService.EXTRA_URL)!!
    }

    /**
     * Reads only the rows the ListView has laid out (childCount), not the adapter's full count, so
     * callers idle first to let layout happen.
     */
    private fun rows(list: ListView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.judul).text.toString() }

    @Test
    fun tematikListsItsTalksAndASearchHitPlaysThatTalk() {
        val main = AppDriver.startMain()
        val page = AppDriver.openTab(main, "Audio Kajian", "Tematik")
        val list = page.requireView().findViewById<ListView>(R.id.listviewaudio)
        // The ?: 0 covers the moment before the fragment has set an adapter at all; the wait ends
        // once all 5 talks are in.
        AppDriver.until("the talks") { (list.adapter?.count ?: 0) == 5 }
        // rows() reads child views, which exist only after layout, so the looper is run briefly
        // first.
        AppDriver.idleFor(100)
        assertEquals("Keutamaan Ilmu Syar'i", rows(list)[0])
        // The search works on the same ListView taken above, so the reference stays valid and
        // shows the filtered result.
        MaktabahDriver.search(main, "lisan")
        AppDriver.idleFor(100)
        assertEquals(listOf("Menjaga Lisan"), rows(list))
        // Clicks position 0 of the filtered list; since the unfiltered first row was another talk,
        // the expected URL proves the click resolves against the filtered item.
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals("Menjaga Lisan" to "https://kajian-data.example/audio/tematik-lisan.mp3", played(main))
    }

    @Test
    fun kajianKitabGroupsTheMeetingsOfTheChosenKitabAndPlaysOne() {
        val main = AppDriver.startMain()
        val overview = AppDriver.openTab(main, "Audio Kajian", "Kajian Kitab")
        // The returned activity shows the chosen kitab's meetings, and both the list lookup and
        // played() use it rather than the main activity.
        val kitab = MaktabahDriver.openOverviewEntry(overview, "Bulughul Maram")
        val list = kitab.findViewById<ExpandableListView>(R.id.expandableList)
        // A non-null adapter marks the end of loading, which is why the spinner is expected to be
        // gone on the next line.
        AppDriver.until("the meetings") { list.expandableListAdapter != null }
        assertEquals(View.GONE, kitab.findViewById<View>(R.id.progressBarHolderKitab).visibility)
        val groups = list.expandableListAdapter
        // Each group name joins three lines with newlines, the last one being that group's meeting
        // count (2 and 4 here).
        assertEquals(listOf("Kitab Thaharah\nUstadz Abu Hasan\n2 pertemuan", "Kitab Shalat\nUstadz Abu Hasan\n4 pertemuan"),
            (0 until groups.groupCount).map { (groups.getGroup(it) as ListGroup).name })
        // Expands the second group, then idles so its child rows are laid out before they are
        // searched.
        list.expandGroup(1)
        AppDriver.idleFor(100)
        // Group header rows lack the R.id.fatwa view, so the ?. chain makes them compare as null
        // and be skipped.
        val meeting = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.fatwa)?.text?.toString() == "Pertemuan 2: Bab Adzan" }
        // Clicks the row view itself rather than going through performItemClick, and that must
        // still start the player.
        meeting.performClick()
        assertEquals("Pertemuan 2: Bab Adzan" to "https://kajian-data.example/audio/bulughul-maram-2-2.mp3", played(kitab))
    }

    @Test
    fun aFeedThatFailsStopsTheSpinnerSaysSoAndLeavesAnEmptyList() {
        // Opens KajianKitab straight in a holder on a feed that fails to load, bypassing the
        // overview.
        val kitab = AppDriver.startHolder(KajianKitab::class.java, "ngajikitab", "https://content.example/dataaudiokajian/kitab/none")
        val list = kitab.findViewById<ExpandableListView>(R.id.expandableList)
        // Even after a failure an adapter is set, so this wait ends; the adapter simply holds no
        // groups.
        AppDriver.until("the feed") { list.expandableListAdapter != null }
        assertEquals(View.GONE, kitab.findViewById<View>(R.id.progressBarHolderKitab).visibility)
        // The failure is reported through an alert whose title is the connection-dialog string.
        assertEquals(kitab.getString(R.string.dialog_connection_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(0, list.expandableListAdapter.groupCount)
        // Searching an empty list must neither throw nor invent groups.
        MaktabahDriver.search(kitab, "bab")
        assertEquals(0, list.expandableListAdapter.groupCount)
    }

    @Test
    fun aTematikFeedThatFailsSaysSo() {
        val main = AppDriver.startMain()
        // Stopping the server makes the Tematik feed fail; the finally block starts it again
        // whether or not the wait below succeeds.
        StandInServer.stop()
        try {
            AppDriver.openTab(main, "Audio Kajian", "Tematik")
            AppDriver.until("the message") {
                // getLatestAlertDialog is null until a dialog is shown; comparing with == true
                // turns that null into false, so polling continues.
                ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == main.getString(R.string.dialog_connection_title) } == true
            }
        } finally {
            StandInServer.start()
        }
    }

    @Test
    fun aRemadeViewShowsEachGroupOnce() {
        // The same feed that the grouping test showed to have exactly two groups.
        val kitab = AppDriver.startHolder(KajianKitab::class.java, "ngajikitab", "https://content.example/dataaudiokajian/kitab/bulughul-maram")
        // After MaktabahDriver.remakeView the list must still report 2 groups, not the first
        // load's groups plus a second copy.
        assertEquals(2, MaktabahDriver.remakeView(kitab) { kitab.findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter }.groupCount)
    }
}
