/*
 * Exercises PhotosFragment's three grids through the app: ebooks with a toolbar category filter
 * and a read-or-download choice, the gallery's tabbed image grids, and the shorts grid that hands
 * off to a video player. Each grid is the R.id.list RecyclerView of the shown page or holder
 * screen, and tests wait on its item count. Outgoing actions are checked through Robolectric
 * shadows and shared state: started intents, the alert dialog's items, the DownloadManager's
 * enqueued requests and Config.urlVideoShorts.
 */
package com.talderix.hijrahapp.providers.photos.ui

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.agreePrivacy
import com.talderix.hijrahapp.attachmentviewer.model.MediaAttachment
import com.talderix.hijrahapp.attachmentviewer.ui.AttachmentActivity
import com.talderix.hijrahapp.awaitStarted
import com.talderix.hijrahapp.row
import com.talderix.hijrahapp.startedIntents
import com.talderix.hijrahapp.texts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

/** The grids of PhotosFragment: ebooks by category, the gallery's images, and the shorts. */
@RunWith(RobolectricTestRunner::class)
class PhotosFragmentTest {

    @Before
    fun setUp() {
        StandInServer.start()
        agreePrivacy()
    }

    /**
     * requireView throws if the fragment has no view yet, so this is called only once a page is
     * shown.
     */
    private fun grid(fragment: Fragment) = fragment.requireView().findViewById<RecyclerView>(R.id.list)

    @Test
    fun theEbooksOfAChosenCategoryAreReadOrDownloaded() {
        val main = AppDriver.startMain()
        AppDriver.openDrawerEntry(main, "Baca/Download Kitab")
        val grid = grid(AppDriver.shownPage(main)!!)
        AppDriver.until("the ebooks") { grid.adapter!!.itemCount == 4 }
        assertEquals(listOf("Kitab Tauhid", "Ushul Tsalatsah", "Fiqih Thaharah", "Arbain Nawawi"), grid.texts(R.id.photo_caption))

        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // Finds the toolbar menu item titled Fiqih and fires it as if the user picked it; the grid
        // then shows only that category.
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Fiqih" }.itemId, 0)
        AppDriver.until("the Fiqih ebooks") { grid.adapter!!.itemCount == 1 }
        assertEquals(listOf("Fiqih Thaharah"), grid.texts(R.id.photo_caption))

        val file = "https://library.example/ebook/files/fiqih-thaharah.pdf"
        // Registers an activity able to view the PDF URL, so the read choice's view intent has
        // something to resolve to.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(file)), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "reader.example"; name = "Reader" }
        })
        startedIntents()
        grid.row(0).performClick()
        // Tapping an ebook offers two items: index 0 reads, index 1 downloads.
        assertEquals(listOf("Baca", "Download"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Reading starts a view intent whose data is the ebook's file URL.
        assertEquals(Uri.parse(file), startedIntents().last().data)

        // A second tap opens the choice again, this time for the download path.
        grid.row(0).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        // Gathers every request the shadow DownloadManager holds, by id from 0 up to requestCount
        // and skipping ids with none, and checks that the newest one downloads the same file.
        assertEquals(Uri.parse(file), shadowOf((0L..downloads.requestCount).mapNotNull { downloads.getRequest(it) }.last()).uri)
    }

    @Test
    fun theGalleryShowsTheImagesOfEachTabAndATapShowsOne() {
        val main = AppDriver.startMain()
        AppDriver.openDrawerEntry(main, "Galeri")
        val wallpapers = grid(AppDriver.shownPage(main)!!)
        AppDriver.until("the wallpapers") { wallpapers.adapter!!.itemCount == 3 }

        // Jumps the gallery's pager straight to page index 5 and idles so that page's fragment
        // becomes the shown page.
        main.findViewById<ViewPager2>(R.id.viewpager).currentItem = 5 // "Komik Muslim"
        AppDriver.idleFor(100)
        val comics = grid(AppDriver.shownPage(main)!!)
        // The comics tab holds a single image.
        AppDriver.until("the comics") { comics.adapter!!.itemCount == 1 }
        startedIntents()
        comics.row(0).performClick()
        val shown = startedIntents().last()
        // The tap must open AttachmentActivity, with a serialized MediaAttachment under the
        // attachment extra carrying the image URL.
        assertEquals(AttachmentActivity::class.java.name, shown.component!!.className)
        assertEquals("https://portal.example/wp-content/uploads/2024/06/komik-jujur.jpg", (shown.getSerializableExtra("attachment") as MediaAttachment).url)
    }

    @Test
    fun aShortOpensThePlayerWithItFirst() {
        // Opens PhotosFragment in a holder with the shorts arguments rather than through the
        // drawer.
        val holder = AppDriver.startHolder(PhotosFragment::class.java, "shorts", "portal.example", "shorts")
        val grid = grid(AppDriver.holderScreen(holder)!!)
        AppDriver.until("the shorts") { grid.adapter!!.itemCount == 2 }
        assertEquals(listOf("Doa Masuk Rumah", "Senyum itu Sedekah"), grid.texts(R.id.photo_caption))
        startedIntents()
        // Taps the second short (index 1).
        grid.row(1).performClick()
        val player = awaitStarted()
        // After the tap Config.urlVideoShorts holds a single entry, so the player is handed that
        // one short first.
        assertEquals(listOf("Ks3Tr8wNa01"), Config.urlVideoShorts)
        // The intent from the tap is for HolderActivity; building it from that intent must in turn
        // start VideoActivity, matched by class name.
        Robolectric.buildActivity(HolderActivity::class.java, player).setup()
        assertEquals("com.talderix.hijrahapp.providers.shorts.VideoActivity", startedIntents().last().component!!.className)
    }
}
