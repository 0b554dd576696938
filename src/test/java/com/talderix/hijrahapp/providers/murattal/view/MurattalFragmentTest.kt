/*
 * Runs the Murattal audio screens: the reciter list, opened from the drawer or a HolderActivity,
 * then a reciter's bottom-sheet grid of 114 suras, then AudioPlayerActivity, whose next and
 * previous buttons start MusicService with a new address. Each test calls MediaDriver.start()
 * first. Taps are observed through startedIntents() and the application shadow's started services.
 * Sura numbers appear in addresses padded to three digits, which the fa-IR test checks stay ASCII,
 * and the long-press test sets the global Config.isAudiokajian before downloading.
 */
package com.talderix.hijrahapp.providers.murattal.view

import android.app.DownloadManager
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.MusicService
import com.talderix.hijrahapp.attachmentviewer.ui.AudioPlayerActivity
import com.talderix.hijrahapp.launch
import com.talderix.hijrahapp.providers.MediaDriver
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import com.talderix.hijrahapp.startedIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ObjectInputStream
import java.util.Locale

/** Murattal: the reciters sorted by name, a reciter's sura grid, and a sura in the player with next and previous. */
@RunWith(RobolectricTestRunner::class)
class MurattalFragmentTest {

    /** The sura grid the reciter's row opens. */
    private fun suras(list: ListView, reciter: Int): GridView {
        // A row click with a null view opens the reciter's bottom sheet, and idle lets it show
        // before the latest dialog is read.
        list.performItemClick(null, reciter, reciter.toLong())
        AppDriver.idle()
        // The latest dialog must be a BottomSheetDialog or the cast fails, and !! fails if it has
        // no grid.
        return (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById(R.id.gridview)!!
    }

    @Test
    fun recitersAreSortedASuraPlaysAndNextAndPreviousStepThroughTheReciterSuras() {
        MediaDriver.start()
        val main = AppDriver.startMain()
        AppDriver.openDrawerEntry(main, "Murratal Quran")
        val list = AppDriver.shownPage(main)!!.requireView().findViewById<ListView>(R.id.listviewaudio)
        AppDriver.until("the reciters") { list.adapter != null }
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // The rows must already be in plain string order.
        assertEquals(rows.sorted(), rows)
        assertEquals("ABDUL BASIT ABDUS SAMAD\n(Hafs dari Ashim - Mujawwad)", rows[0])
        val reciter = rows.indexOf("MISYARI RASYID AL-AFASY\n(Hafs dari Ashim - Murattal)")
        // Two reciters whose names share a prefix must also be in name order.
        assertTrue(reciter > rows.indexOf("MAHMUD KHALIL AL-HUSARY\n(Hafs dari Ashim - Murattal)"))

        val grid = suras(list, reciter)
        // One entry per sura, and position 1 holds sura 2, so a sura number is its position plus
        // one.
        assertEquals(114, grid.adapter.count)
        assertEquals(App.getSuraName(2), grid.adapter.getItem(1))
        grid.performItemClick(null, 1, 1)
        val play = startedIntents().first()
        assertEquals(AudioPlayerActivity::class.java.name, play.component!!.className)
        // The address joins the reciter's folder with the sura number padded to three digits:
        // position 1 gives 002.
        assertEquals("https://murattal-audio.example/alafasy/murattal/002.mp3", play.getStringExtra(MusicService.EXTRA_URL))

        MediaDriver.bound(MusicService::class.java)
        val player = launch(AudioPlayerActivity::class.java, play)
        val title = player.findViewById<TextView>(R.id.audio_title)
        // The title puts the reciter's row and the sura name on separate lines.
        assertEquals("${rows[reciter]}\nQS. ${App.getSuraName(2)}", title.text.toString())
        fun step(button: Int, sura: String) {
            // Clearing first makes nextStartedService return only what this press started.
            shadowOf(App.app).clearStartedServices()
            player.findViewById<android.view.View>(button).performClick()
            assertEquals("https://murattal-audio.example/alafasy/murattal/$sura.mp3", shadowOf(App.app).nextStartedService.getStringExtra(MusicService.EXTRA_URL))
        }
        // Next from sura 2 starts 003, and two presses of previous step back through 002 to 001.
        step(R.id.audio_next, "003")
        assertEquals("${rows[reciter]}\nQS. ${App.getSuraName(3)}", title.text.toString())
        step(R.id.audio_prev, "002")
        step(R.id.audio_prev, "001")
        shadowOf(App.app).clearStartedServices()
        player.findViewById<android.view.View>(R.id.audio_prev).performClick()
        // At sura 1, previous must start no service at all.
        assertEquals("nothing before the first sura", null, shadowOf(App.app).nextStartedService)
    }

    @Test
    fun aSuraPlaysFromItsAddressOnADeviceThatWritesPersianDigits() {
        MediaDriver.start()
        val before = Locale.getDefault()
        // fa-IR formats numbers with Persian digits by default, yet the address must still read
        // 002 in ASCII digits.
        Locale.setDefault(Locale.forLanguageTag("fa-IR"))
        try {
            val list = AppDriver.holderScreen(AppDriver.startHolder(MurattalFragment::class.java, "murattal", ""))!!
                .requireView().findViewById<ListView>(R.id.listviewaudio)
            AppDriver.until("the reciters") { list.adapter != null }
            suras(list, (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith("MISYARI") }).performItemClick(null, 1, 1)
            assertEquals("https://murattal-audio.example/alafasy/murattal/002.mp3", startedIntents().first().getStringExtra(MusicService.EXTRA_URL))
        } finally {
            // The default locale is JVM-wide, so it is restored even when the test fails.
            Locale.setDefault(before)
        }
    }

    @Test
    fun aLongPressedSuraIsSavedOrDownloadedFromItsAddress() {
        MediaDriver.start()
        val list = AppDriver.holderScreen(AppDriver.startHolder(MurattalFragment::class.java, "murattal", ""))!!
            .requireView().findViewById<ListView>(R.id.listviewaudio)
        AppDriver.until("the reciters") { list.adapter != null }
        val grid = suras(list, (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith("MISYARI") })
        fun option(which: Int) {
            // A long press on sura 2 opens a list dialog, and clickOnItem picks an option by its
            // position.
            grid.onItemLongClickListener.onItemLongClick(grid, null, 1, 1)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
            AppDriver.idle()
        }
        val address = "https://murattal-audio.example/alafasy/murattal/002.mp3"
        // Option 0 saves the sura as a favorite.
        option(0)
        assertEquals(App.app.getString(R.string.favorite_success), ShadowToast.getTextOfLatestToast())
        FavDbAdapter(App.app).open().getFavorites().use {
            it.moveToFirst()
            // The favorite row keeps the address as a Java-serialized object in the obj column,
            // read back here with ObjectInputStream.
            assertEquals(address, ObjectInputStream(it.getBlob(it.getColumnIndexOrThrow("obj")).inputStream()).readObject())
        }
        Config.isAudiokajian = false
        // Option 1 queues a download through DownloadManager, and the first request's uri must be
        // the sura's address.
        option(1)
        assertEquals(address, shadowOf(shadowOf(App.app.getSystemService(DownloadManager::class.java)).getRequest(0)).uri.toString())
        assertFalse("the next download keeps its own name", Config.isAudiokajian)
    }
}
