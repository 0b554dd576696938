package com.talderix.hijrahapp.providers.murattal.view

import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.MusicService
import com.talderix.hijrahapp.attachmentviewer.ui.AudioPlayerActivity
import com.talderix.hijrahapp.providers.MediaDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Murattal: the reciters sorted by name, a reciter's sura grid, and a sura in the player with next and previous. */
@RunWith(RobolectricTestRunner::class)
class MurattalFragmentTest {

    @Test
    fun recitersAreSortedASuraPlaysAndNextAndPreviousStepThroughTheReciterSuras() {
        MediaDriver.start()
        val main = AppDriver.startMain()
        AppDriver.openDrawerEntry(main, "Murratal Quran")
        val list = AppDriver.shownPage(main)!!.requireView().findViewById<ListView>(R.id.listviewaudio)
        MediaDriver.until("the reciters") { list.adapter != null }
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(rows.sorted(), rows)
        assertEquals("ABDUL BASIT ABDUS SAMAD\n(Hafs dari Ashim - Mujawwad)", rows[0])
        val reciter = rows.indexOf("MISYARI RASYID AL-AFASY\n(Hafs dari Ashim - Murattal)")
        assertTrue(reciter > rows.indexOf("MAHMUD KHALIL AL-HUSARY\n(Hafs dari Ashim - Murattal)"))

        list.performItemClick(null, reciter, reciter.toLong())
        AppDriver.idle()
        val grid = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<GridView>(R.id.gridview)!!
        assertEquals(114, grid.adapter.count)
        assertEquals(App.getSuraName(2), grid.adapter.getItem(1))
        grid.performItemClick(null, 1, 1)
        val play = MediaDriver.started()
        assertEquals(AudioPlayerActivity::class.java.name, play.component!!.className)
        assertEquals("https://murattal-audio.example/alafasy/murattal/002.mp3", play.getStringExtra(MusicService.EXTRA_URL))

        val player = MediaDriver.launch(AudioPlayerActivity::class.java, play)
        val title = player.findViewById<TextView>(R.id.audio_title)
        assertEquals("${rows[reciter]}\nQS. ${App.getSuraName(2)}", title.text.toString())
        fun step(button: Int, sura: String) {
            shadowOf(App.app).clearStartedServices()
            player.findViewById<android.view.View>(button).performClick()
            assertEquals("https://murattal-audio.example/alafasy/murattal/$sura.mp3", shadowOf(App.app).nextStartedService.getStringExtra(MusicService.EXTRA_URL))
        }
        step(R.id.audio_next, "003")
        assertEquals("${rows[reciter]}\nQS. ${App.getSuraName(3)}", title.text.toString())
        step(R.id.audio_prev, "002")
        step(R.id.audio_prev, "001")
        shadowOf(App.app).clearStartedServices()
        player.findViewById<android.view.View>(R.id.audio_prev).performClick()
        assertEquals("nothing before the first sura", null, shadowOf(App.app).nextStartedService)
    }
}
