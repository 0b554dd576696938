/*
 * Starts MainActivity without agreePrivacy() and checks the privacy sheet on a first start. The
 * test expects exactly one sheet, not cancelable. Accepting stores not_agreed_yet as false,
 * finishes MainActivity and starts it again, and a later start shows no sheet.
 */
package com.talderix.hijrahapp.util.layout

import android.widget.Button
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.startedIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyBottomSheetTest {

    @Test
    fun theFirstStartAsksToAcceptThePrivacyTermsOnce() {
        val main = AppDriver.startMain()
        // single() fails if there is no sheet or more than one.
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<PrivacyBottomSheet>().single()
        assertFalse(sheet.isCancelable)
        startedIntents()
        sheet.requireView().findViewById<Button>(R.id.privacy_accept_button).performClick()
        AppDriver.idle()
        // The default is true, so only a stored false passes.
        assertFalse(main.getSharedPreferences("PrivacyPreferences", 0).getBoolean("not_agreed_yet", true))
        assertTrue(main.isFinishing)
        assertEquals(MainActivity::class.java.name, startedIntents().last().component!!.className)
        assertTrue(AppDriver.startMain().supportFragmentManager.fragments.none { it is PrivacyBottomSheet })
    }
}
