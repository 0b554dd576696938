/*
 * Covers the saved-items screen: items stored through FavDbAdapter or a screen's save menu are
 * listed, opened by their provider's screen, deleted, cleared and re-sorted. saved writes rows
 * straight into the database before openSaved starts the main screen and opens the drawer entry,
 * so the list is built from what was stored. rows reads the adapter's items in display order, and
 * open taps one row and returns the intent it started.
 */
package com.talderix.hijrahapp.providers.fav.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.widget.AdapterView
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import com.talderix.hijrahapp.providers.tafsir.TafsirViewer
import com.talderix.hijrahapp.providers.videos.player.YoutubeFullScreen
import com.talderix.hijrahapp.providers.wordpress.PostItem
import com.talderix.hijrahapp.providers.wordpress.ui.WordpressDetailActivity
import com.talderix.hijrahapp.startedIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** "Item tersimpan": what the screens saved, opened by its provider, deleted, cleared and sorted. */
@RunWith(RobolectricTestRunner::class)
class FavFragmentTest {

    private fun saved(vararg items: Triple<String, java.io.Serializable, String>) =
        FavDbAdapter(App.app).open().run { items.forEach { addFavorite(it.first, it.second, it.third) } }

    private fun openSaved(): Pair<MainActivity, FavFragment> {
        val main = AppDriver.startMain()
        AppDriver.openDrawerEntry(main, "Item tersimpan")
        return main to AppDriver.shownPage(main) as FavFragment
    }

    private fun rows(fav: FavFragment) = (0 until fav.listAdapter!!.count).map { fav.listAdapter!!.getItem(it).toString() }

    /** Taps the row and gives what it opened. */
    private fun open(main: MainActivity, fav: FavFragment, row: Int): Intent {
        // performItemClick needs a row view, so the adapter builds one for that position.
        fav.listView.performItemClick(fav.listAdapter!!.getView(row, null, fav.listView), row, row.toLong())
        return startedIntents().first()
    }

    @Test
    fun savedItemsOfEveryKindAreListedAndOpenByTheirProvider() {
        Config.isTafsir = false
        val description = AppDriver.startHolder(TafsirViewer::class.java, "Keterangan QS Al-Ikhlas", "<p>Surah tauhid</p>", "<p>Surah tauhid</p>", "<p>Surah tauhid</p>")
        // The first save of the description succeeds; saving the same item again is refused as a
        // duplicate.
        shadowOf(description).clickMenuItem(R.id.save)
        assertEquals(App.app.getString(R.string.favorite_success), ShadowToast.getTextOfLatestToast())
        shadowOf(description).clickMenuItem(R.id.save)
        assertEquals(App.app.getString(R.string.favorite_duplicate), ShadowToast.getTextOfLatestToast())
        // The post itself is the stored object, not its text, so the wordpress row can hand it
        // back whole.
        val post = PostItem(7, "Adab menuntut ilmu", "https://portal.example/adab", "<p>Isi</p>", null, null, "", "Admin", Date())
        saved(
            Triple("Tafsir QS. Al-Ikhlas: Ayat 1", "<b>tafsir ibnu katsir:</b><br>Katakanlah", "tafsir"),
            Triple("Doa keluar rumah", "بسم الله\n\nBismillah\n\nDengan nama Allah\n\n", "hisnulmuslim"),
            Triple("كتاب", "", "kamus"),
            Triple("Hukum qunut subuh", "Jawaban fatwa", "fatwaulama"),
            Triple("Adab menuntut ilmu", post, "wordpress"),
        )

        val (main, fav) = openSaved()
        // Rows come newest first: the last item saved leads the list, and the description saved
        // from TafsirViewer before the rest ends it.
        assertEquals(listOf("Adab menuntut ilmu", "Hukum qunut subuh", "كتاب", "Doa keluar rumah", "Tafsir QS. Al-Ikhlas: Ayat 1",
            "Keterangan QS Al-Ikhlas"), rows(fav))
        val article = open(main, fav, 0)
        // A wordpress row opens WordpressDetailActivity with the PostItem in the postitem extra;
        // the other kinds pass HTML in loadwithdata.
        assertEquals(WordpressDetailActivity::class.java.name, article.component!!.className)
        assertEquals("Adab menuntut ilmu", (article.getSerializableExtra("postitem") as PostItem).title)
        // Each expected text comes from what was stored: for hisnulmuslim the third part between
        // blank lines, for tafsir the text after its heading, and for the empty kamus object the
        // title itself.
        for ((row, shown) in listOf(1 to "Jawaban fatwa", 2 to "كتاب", 3 to "Dengan nama Allah", 4 to "Katakanlah", 5 to "Surah tauhid")) {
            val page = open(main, fav, row).getStringExtra("loadwithdata")!!
            assertTrue(page, page.contains(shown))
        }
    }

    @Test
    fun deleteClearAndTheSortToggleActOnTheRowsShown() {
        saved(Triple("Fatwa A", "isi A", "fatwaulama"), Triple("Fatwa B", "isi B", "fatwaulama"), Triple("Fatwa C", "isi C", "fatwaulama"))
        val (main, fav) = openSaved()
        // The default order is newest first.
        assertEquals(listOf("Fatwa C", "Fatwa B", "Fatwa A"), rows(fav))
        shadowOf(main).clickMenuItem(R.id.sort_toggle)
        // The toggle reverses the order, and a tap then opens the row shown on top, Fatwa A.
        assertEquals(listOf("Fatwa A", "Fatwa B", "Fatwa C"), rows(fav))
        assertTrue(open(main, fav, 0).getStringExtra("loadwithdata")!!.contains("isi A"))

        // A context-menu item with id Menu.FIRST + 1 whose menu info points at position 0, the top
        // row in the order shown.
        val delete = object : MenuItem by RoboMenuItem(Menu.FIRST + 1) {
            override fun getMenuInfo() = AdapterView.AdapterContextMenuInfo(null, 0, 0)
        }
        fav.onContextItemSelected(delete)
        // Fatwa A, top of the ascending list, is removed, and the remaining rows keep the
        // ascending order.
        assertEquals(listOf("Fatwa B", "Fatwa C"), rows(fav))

        shadowOf(main).clickMenuItem(R.id.clear)
        // Idle lets the confirmation dialog show before its positive button is pressed.
        AppDriver.idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals(emptyList<String>(), rows(fav))
    }

    @Test
    fun aSavedVideoWithoutAStartTimeOpensAtTheStart() {
        // The saved object is the video id, and the title carries no start time.
        saved(Triple("Kajian subuh ~ #video", "abc123", "directyoutube"))
        val (main, fav) = openSaved()
        val video = open(main, fav, 0)
        assertEquals(YoutubeFullScreen::class.java.name, video.component!!.className)
        // Without the extra the default -1 would come back, so 0 shows the start time is sent.
        assertEquals(0f, video.getFloatExtra("extra_time_start", -1f))
    }
}
