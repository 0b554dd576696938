/*
 * Drives the dzikir viewer from the drawer: the page text and the read counter, the options
 * dialog, and audio that is downloaded before it plays. Each test starts the app with its data
 * through MaktabahDriver, opens one dzikir entry, and finds pages among the viewer's child
 * fragments by their POSITION_PAGER argument. A tap clicks a page and lets the main looper run, so
 * later reads see its effect. The audio tests pass through the download confirmation,
 * DownloadManager completion and the MediaPlayer shadows.
 */
package com.talderix.hijrahapp.providers.dzikir

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.MaktabahDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DzikirTest {

    /**
     * Runs before every test, so StandInServer is up for whichever test needs it.
     */
    @Before
    fun server() = StandInServer.start()

    private fun open(title: String): Pair<MainActivity, DzikirViewerFragment> {
        val main = MaktabahDriver.startWithData()
        AppDriver.openDrawerEntry(main, title)
        // The cast fails at once if the entry shows some other page.
        return main to AppDriver.shownPage(main) as DzikirViewerFragment
    }

    /** The view of the page at this 1-based place. */
    private fun page(viewer: DzikirViewerFragment, n: Int): View = viewer.childFragmentManager.fragments
        .filterIsInstance<DzikirSliderFragment>().first { it.requireArguments().getInt(DzikirSliderFragment.POSITION_PAGER) == n }.requireView()

    private fun text(page: View, id: Int) = page.findViewById<TextView>(id).text.toString()

    private fun tap(page: View) {
        // The click goes to the page's R.id.parent view, and idle then runs what the click posted.
        page.findViewById<View>(R.id.parent).performClick()
        AppDriver.idle()
    }

    private fun pager(viewer: DzikirViewerFragment) = viewer.requireView().findViewById<ViewPager>(R.id.pager)

    @Test
    fun dzikirPagiShowsItsFirstDzikirAndTheCounterCountsToItsCountThenMovesOn() {
        val (_, viewer) = open("Dzikir Pagi")
        val first = page(viewer, 1)
        assertTrue(text(first, R.id.transliterasi), text(first, R.id.transliterasi).startsWith("A’uudzu billaahi"))
        // The progress line counts pages: page 1 of 20.
        assertEquals("1 dari 20", text(first, R.id.progress))
        tap(first)
        // The counter reads taps against the count this dzikir needs, here one.
        assertEquals("1 dari 1x", text(first, R.id.dibaca))
        tap(first)
        // With the count already reached, this second tap moves the pager to item 1, the second
        // page.
        assertEquals(1, pager(viewer).currentItem)
        val second = page(viewer, 2)
        repeat(3) { tap(second) }
        assertEquals("3 dari 3x", text(second, R.id.dibaca))
        // Reaching the count on the third tap leaves the pager where it was.
        assertEquals(1, pager(viewer).currentItem)
    }

    @Test
    fun theOptionsDialogHidesTheTransliterationOnThePagesItRebuilds() {
        val (main, viewer) = open("Dzikir Petang")
        AppDriver.tapMenu(main, R.id.opsidzikir)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Item 0 of the options list is the transliteration choice, and the positive button
        // applies it.
        shadowOf(dialog).clickOnItem(0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        // The page is fetched after the rebuild rather than before it.
        val first = page(viewer, 1)
        assertEquals(View.GONE, first.findViewById<View>(R.id.transliterasi).visibility)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.terjemahan).visibility)
    }

    @Test
    fun playDownloadsTheAudioThenPlaysItTapsWaitForItAndThePagerFollowsIt() {
        val players = ArrayList<ShadowMediaPlayer>()
        // Every clip reports 60,000 ms with no preparation delay, and each new player's shadow is
        // collected so its source and state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val (main, viewer) = open("Dzikir Setelah Shalat")
        AppDriver.tapMenu(main, R.id.play)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        AppDriver.completeDownloads()
        val folder = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/HijrahApp/zshalat")
        // Thirteen clips, 1.dat to 13.dat, are stored for this dzikir set.
        assertEquals((1..13).map { "$it.dat" }.toSet(), folder.list()!!.toSet())
        assertTrue(viewer.isPlaying)
        assertEquals(DataSource.toDataSource(File(folder, "1.dat").absolutePath), players.single().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        val first = page(viewer, 1)
        assertEquals("1 dari 3x", text(first, R.id.dibaca))
        tap(first)
        // While audio plays, a tap only shows a toast and leaves the counter as it was.
        assertEquals("Tunggu hingga audio selesai", ShadowToast.getTextOfLatestToast())
        assertEquals("1 dari 3x", text(first, R.id.dibaca))
        pager(viewer).currentItem = 1
        AppDriver.idleFor(60_000)
        // After one clip's 60,000 ms the pager is back on item 0, though the test moved it to item
        // 1.
        assertEquals(0, pager(viewer).currentItem)
    }

    @Test
    fun aFailedAudioDownloadClosesItsProgressDialog() {
        val (main, _) = open("Dzikir Pagi")
        AppDriver.tapMenu(main, R.id.play)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        val app = RuntimeEnvironment.getApplication()
        // The shadow DownloadManager's first request is marked failed, and the completion
        // broadcast carries id 0 for it.
        shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)).status = DownloadManager.STATUS_FAILED
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        AppDriver.idle()
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
        // The failure toast shows and the progress dialog is dismissed.
        assertFalse(progress.isShowing)
    }
}
