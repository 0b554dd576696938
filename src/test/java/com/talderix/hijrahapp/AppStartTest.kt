/*
 * Robolectric tests of MainActivity as it starts: the online drawer's entries and first page, the
 * offline dialog that leads to a drawer with the Quran tabs, each drawer entry opening the page
 * its TabAdapter names, tab titles under right-to-left layout, and HolderActivity built without
 * extras. AppDriver grants the manifest's permissions and sets up providers before building each
 * activity, then idles the main looper.
 */
package com.talderix.hijrahapp

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.talderix.hijrahapp.drawer.TabAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** The app as Android starts it: the drawer of the online and the offline start, and every drawer entry. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Gives the tab titles in tab index order, to compare with expected lists or with the
     * adapter's page titles.
     */
    private fun tabs(activity: MainActivity): List<String> {
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun onlineStartShowsTheOnlineDrawerAndOpensBeranda() {
        val activity = AppDriver.startMain()
        val titles = AppDriver.drawerItems(activity).map { it.title.toString() }
        // Only membership is checked, so extra entries or another order still pass; position is
        // pinned only by the index check below.
        for (title in listOf("Beranda", "Alquran", "Kuis Muslim+", "Amal Harian", "Waktu Shalat & Qiblat", "Bahasa Arab",
                "Hisnul Muslim", "Tim Support", "Audio Kajian", "Murratal Quran", "Radio Streaming", "TV Streaming",
                "Hijrah Tube", "Dzikir Pagi", "Dzikir Petang", "Dzikir Sebelum tidur", "Dzikir Setelah Shalat", "Fatwa Ulama",
                "Waris & Zakat", "Baca Artikel", "Item tersimpan", "Baca/Download Kitab", "Majelis Ilmu & Sekolah", "Galeri",
                "Tentang Kami", "Kebijakan Privasi", "Daftar Pustaka", "Pengaturan")) {
            assertTrue("$title in $titles", title in titles)
        }
        val top = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Index 7 counts top-level items, with each sub-menu as one item, unlike the flattened
        // drawerItems list.
        assertEquals("Tim Support", top.getItem(7).title.toString())
        assertEquals("com.talderix.hijrahapp.providers.wordpress.ui.WordpressFragment", AppDriver.shownPage(activity)!!.javaClass.name)
    }

    @Test
    fun offlineStartAsksThenShowsTheOfflineDrawerWithTheQuranTabs() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network, the start shows the dialog whose message begins with Perangkat
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        val activity = AppDriver.startMain()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .first { it.findViewById<TextView>(android.R.id.message)?.text?.startsWith("Perangkat offline") == true }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        val titles = AppDriver.drawerItems(activity).map { it.title.toString() }
        // Comparing with distinct() fails on any title shown twice in the offline drawer.
        assertEquals(titles.distinct(), titles)
        assertTrue(titles.toString(), "Alquran" in titles && "Beranda" !in titles)
        assertEquals(listOf("Surah", "Juz", "Bookmark", "Lainnya"), tabs(activity))
    }

    @Test
    fun everyDrawerEntryOpensItsScreen() {
        StandInServer.start()
        val activity = AppDriver.startMain()
        val pager = activity.findViewById<ViewPager2>(R.id.viewpager)
        var opened = 0
        for (item in AppDriver.drawerItems(activity)) {
            val before = pager.adapter
            activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item.itemId, 0)
            AppDriver.idle()
            val adapter = pager.adapter as TabAdapter
            // Adapter identity decides: a tab-opening entry installs a new TabAdapter, so an
            // unchanged adapter means the entry did something else.
            if (adapter === before) continue // an entry that starts an intent instead of tabs
            opened++
            val shown = AppDriver.shownPage(activity)
            assertNotNull("${item.title} shows a page", shown)
            // The shown fragment's class must equal the action class at the pager's current item,
            // so each entry shows its own page and not the previous one.
            assertEquals("${item.title}", adapter.actions[pager.currentItem].fragment, shown!!.javaClass)
        }
        // Entries skipped above are not counted, so only a floor of 25 tab-opening entries is
        // asserted.
        assertTrue("entries opened: $opened", opened >= 25)
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "ar-ldrtl")
    fun rightToLeftTabsKeepTheTitleOfTheirOwnPage() {
        // The ar-ldrtl qualifier lays the screen out right to left, where each tab's text must
        // still equal getPageTitle at the same index.
        val activity = AppDriver.startMain()
        AppDriver.openDrawerEntry(activity, "Alquran")
        val adapter = activity.findViewById<ViewPager2>(R.id.viewpager).adapter as TabAdapter
        assertEquals(tabs(activity), (0 until adapter.itemCount).map { adapter.getPageTitle(it).toString() })
    }

    @Test
    fun aHolderStartedWithoutAScreenClosesCleanly() {
        // With no intent extras there is no screen class; the test passes if setup and destroy
        // complete without throwing.
        val holder = Robolectric.buildActivity(HolderActivity::class.java).setup()
        holder.destroy()
        assertTrue(holder.get().isDestroyed)
    }
}
