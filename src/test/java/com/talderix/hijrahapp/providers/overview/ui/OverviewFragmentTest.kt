/*
 * Checks the overview lists reached from the drawer, whose entries come from an asset or from a
 * feed served by StandInServer. Tapping an entry must start HolderActivity with the right screen
 * and data. The entries helper opens a drawer entry, finds the shown page's RecyclerView and waits
 * until it has items. setUp starts the server and calls agreePrivacy before each test.
 */
package com.talderix.hijrahapp.providers.overview.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.agreePrivacy
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.wordpress.ui.WordpressFragment
import com.talderix.hijrahapp.providers.zakatfitrah.CountZF
import com.talderix.hijrahapp.rowWith
import com.talderix.hijrahapp.startedIntents
import com.talderix.hijrahapp.texts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** The overview lists: entries from an asset or a remote feed, each opening its screen. */
@RunWith(RobolectricTestRunner::class)
class OverviewFragmentTest {

    @Before
    fun setUp() {
        StandInServer.start()
        agreePrivacy()
    }

    /**
     * Waits only for a non-empty adapter, so callers that expect exact titles check them
     * themselves.
     */
    private fun entries(main: MainActivity, drawerEntry: String): RecyclerView {
        AppDriver.openDrawerEntry(main, drawerEntry)
        val list = AppDriver.shownPage(main)!!.requireView().findViewById<RecyclerView>(R.id.list)
        AppDriver.until("the entries of $drawerEntry") { list.adapter!!.itemCount > 0 }
        return list
    }

    @Test
    fun theArticleSitesOfTheFeedOpenEachSitesPosts() {
        val list = entries(AppDriver.startMain(), "Baca Artikel")
        assertEquals(listOf("Portal HijrahApp", "Artikel Sunnah"), list.texts(R.id.title))
        startedIntents()
        list.rowWith(R.id.title, "Artikel Sunnah").performClick()
        val holder = openStarted(HolderActivity::class.java)
        // The tapped site reaches HolderActivity as a one-element FRAGMENT_DATA array holding its
        // host name.
        assertEquals(listOf("site.example"), holder.intent.getStringArrayExtra(MainActivity.FRAGMENT_DATA)!!.toList())
        val screen = AppDriver.holderScreen(holder) as WordpressFragment
        val posts = screen.requireView().findViewById<RecyclerView>(R.id.list)
        // Waits for exactly 10 posts, then checks the eighth title (index 7).
        AppDriver.until("the site's posts") { posts.adapter!!.itemCount == 10 }
        assertEquals("Meneladani Akhlak Rasulullah", posts.texts(R.id.title)[7])
    }

    @Test
    fun theEntriesOfAnAssetOpenTheirScreens() {
        val list = entries(AppDriver.startMain(), "Waris & Zakat")
        assertEquals(listOf("Zakat Mal", "Zakat Fitrah"), list.texts(R.id.title))
        startedIntents()
        list.rowWith(R.id.title, "Zakat Fitrah").performClick()
        // Comparing javaClass for equality rejects a subclass, so the tap must open CountZF
        // itself.
        assertEquals(CountZF::class.java, AppDriver.holderScreen(openStarted(HolderActivity::class.java))!!.javaClass)
    }

    @Test
    fun aFeedThatCannotBeReadShowsTheConnectionDialog() {
        // Opens OverviewFragment directly in a holder on a feed that cannot be read.
        AppDriver.startHolder(OverviewFragment::class.java, "overview", "https://content.example/artikel/none")
        AppDriver.until("the dialog") {
            // Scans every shown dialog's message view rather than only the latest one; ?. skips
            // dialogs without a message view.
            ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() ==
                RuntimeEnvironment.getApplication().getString(R.string.dialog_connection_description) }
        }
    }
}
