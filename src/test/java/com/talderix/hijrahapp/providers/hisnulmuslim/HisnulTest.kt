/*
 * Tests the Hisnul Muslim screen: chapters expanding into their duas, search filtering, and a dua
 * saved to favourites and played once its audio is downloaded. rows moves the clock 100 ms and
 * then reads only the laid-out children, so each call sees the list after the last click or
 * search. Rows are read again after every click rather than reused.
 */
package com.talderix.hijrahapp.providers.hisnulmuslim

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.MaktabahDriver
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HisnulTest {

    @Before
    fun server() = StandInServer.start()

    private fun open(): Pair<MainActivity, RecyclerView> {
        val main = MaktabahDriver.startWithData()
        AppDriver.openDrawerEntry(main, "Hisnul Muslim")
        // The chapter list is the shown page's recyclerView.
        return main to AppDriver.shownPage(main)!!.requireView().findViewById(R.id.recyclerView)
    }

    private fun rows(list: RecyclerView): List<View> {
        AppDriver.idleFor(100)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun title(row: View) = row.findViewById<TextView>(R.id.tvTitle).text.toString()

    private fun duas(row: View): RecyclerView = row.findViewById(R.id.recyclerViewChild)

    @Test
    fun chaptersExpandIntoTheirDuasAndSearchFiltersThemTillItIsCleared() {
        val (main, list) = open()
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals("Dzikir ketika bangun tidur", title(rows(list)[0]))
        // Clicking the third chapter shows its nested list of duas.
        rows(list)[2].performClick()
        val chapter = rows(list)[2]
        assertEquals(View.VISIBLE, duas(chapter).visibility)
        assertEquals(2, duas(chapter).adapter!!.itemCount)
        MaktabahDriver.search(main, "hujan")
        // Searching for hujan leaves a single chapter.
        assertEquals(listOf("Doa ketika turun hujan"), rows(list).map { title(it) })
        assertEquals("1", rows(list)[0].findViewById<TextView>(R.id.no_doa).text.toString())
        AppDriver.tapMenu(main, R.id.opsihm)
        // The options dialog is confirmed while the filter is on; the empty search afterwards
        // still brings back all 10 chapters.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        MaktabahDriver.search(main, "")
        assertEquals(10, list.adapter!!.itemCount)
    }

    @Test
    fun aDuaIsSavedInTheFavouritesOrderAndPlaysAfterItsDownload() {
        val players = ArrayList<ShadowMediaPlayer>()
        // Every clip reports 60,000 ms, and each new player's shadow is kept so the last one can
        // be checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val (_, list) = open()
        rows(list)[0].performClick()
        // The first dua of the first chapter, inside the chapter's own RecyclerView.
        val dua = rows(duas(rows(list)[0]))[0]
        val meaning = dua.findViewById<TextView>(R.id.tvArti).text.toString()

        dua.performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.option_save)!!.performClick()
        val favourites = FavDbAdapter(RuntimeEnvironment.getApplication()).open().getFavorites()
        favourites.moveToFirst()
        val saved = FavDbAdapter.readSerializedObject(favourites.getBlob(favourites.getColumnIndexOrThrow("obj"))).toString()
        // The stored object is made of parts joined by blank lines, and the meaning is the third
        // part, at index 2.
        assertEquals(meaning, saved.split("\n\n")[2])

        dua.performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.option_play)!!.performClick()
        // Confirms the download; completeDownloads then finishes it so playback can start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        AppDriver.completeDownloads()
        val clip = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/HijrahApp/hisnul/1.dat")
        // The latest player plays clip 1.dat from the hisnul folder.
        assertEquals(DataSource.toDataSource(clip.absolutePath), players.last().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
    }
}
