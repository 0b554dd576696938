/*
 * Tests the fatwa screen. With its data installed, a search narrows the chapters and a hit opens
 * its explanation in a HolderActivity. Without that data the list has no adapter and no search
 * item.
 */
package com.talderix.hijrahapp.providers.fus

import android.widget.ExpandableListView
import android.widget.TextView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.MaktabahDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FatwaTest {

    @Test
    fun aSearchHitExpandsItsChapterAndOpensItsExplanation() {
        val main = MaktabahDriver.startWithData()
        val page = AppDriver.openTab(main, "Fatwa Ulama", "Syaikh Binbaaz")
        val list = page.requireView().findViewById<ExpandableListView>(R.id.expandableList)
        // Sixteen chapters are shown before any search.
        assertEquals(16, list.expandableListAdapter.groupCount)
        MaktabahDriver.search(main, "jimat")
        // The clock moves 100 ms before the filtered list is read.
        AppDriver.idleFor(100)
        assertEquals(1, list.expandableListAdapter.groupCount)
        assertTrue(list.isGroupExpanded(0))
        // Only laid-out children are scanned, so the hit must be visible inside the expanded
        // chapter.
        val title = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.fatwa)?.text?.toString() == "Memakai jimat untuk perlindungan" }
        title.performClick()
        val arti = openStarted(HolderActivity::class.java)
        assertEquals("Memakai jimat untuk perlindungan", arti.findViewById<TextView>(R.id.judulFatwa).text.toString())
        assertTrue(arti.findViewById<TextView>(R.id.content).text.startsWith("Memakai jimat, rajah atau gelang"))
    }

    @Test
    fun withoutItsDatabaseTheScreenStaysEmptyAndOffersNoSearch() {
        // Started without MaktabahDriver's data, this holder has no database to read.
        val holder = AppDriver.startHolder(FatwaUlama::class.java, "fatwaulama", "albani")
        assertNull(holder.findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter)
        assertNull(AppDriver.menu(holder).findItem(R.id.app_bar_menu_search))
    }
}
