/*
 * Saves sura 36, aya 12 as the last read position and opens ShortcutRouterActivity with param_key
 * quran. The router must finish at once after starting ViewerActivity with PAGING 1 and that
 * position. The started intent is then launched to check that the page is on sura 36 and that the
 * pager title names it.
 */
package com.talderix.hijrahapp.util

import android.content.Intent
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.launch
import com.talderix.hijrahapp.providers.beatifulquran.QuranDriver
import com.talderix.hijrahapp.providers.beatifulquran.ViewerActivity
import com.talderix.hijrahapp.startedIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortcutRouterActivityTest {

    @Test
    fun quranShortcutOpensTheViewerAtTheLastReadAya() {
        QuranDriver.startWithData()
        PreferenceManager.getDefaultSharedPreferences(App.app).edit().putInt("prefSura", 36).putInt("prefAya", 12).commit()
        val router = Robolectric.buildActivity(ShortcutRouterActivity::class.java, Intent().putExtra("param_key", "quran")).setup().get()
        assertTrue(router.isFinishing)
        val intent = startedIntents().first()
        // getIntExtra defaults to 0, so a missing extra fails the check.
        assertEquals(listOf(1, 36, 12), listOf("PAGING", "SURA", "AYA").map { intent.getIntExtra(it, 0) })
        val page = QuranDriver.page(launch(ViewerActivity::class.java, intent))
        assertEquals(36, page.currentPosition.sura)
        // The page title has a prefix before ". ", and substringAfter keeps only the sura name.
        assertEquals("Yasin", ViewerActivity.mPager!!.adapter!!.getPageTitle(ViewerActivity.mPager!!.currentItem).toString().substringAfter(". "))
    }
}
