/*
 * Robolectric tests of MainActivity start-up cases: retrying from the offline dialog, a last-read
 * position stored in the session, and the toolbar's scroll flags on each page. Before each test,
 * StandInServer.start() runs and agreePrivacy stores not_agreed_yet as false, as for a user who
 * accepted the terms earlier.
 */
package com.talderix.hijrahapp

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.google.android.material.appbar.AppBarLayout
import com.talderix.hijrahapp.providers.kuis.helper.Session
import com.talderix.hijrahapp.providers.wordpress.ui.WordpressFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import standin.StandInServer

/** The start of MainActivity: offline and back online, a stored last-read position, and the toolbar of each page. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        StandInServer.start()
        agreePrivacy()
    }

    /**
     * Takes the last showing match, because each retry made while offline brings up a new dialog.
     */
    private fun offlineDialog(): AlertDialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .last { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.startsWith("Perangkat offline") == true }

    @Test
    fun muatUlangRetriesOnlineAndAsksAgainWhileOffline() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        val main = AppDriver.startMain()
        // The negative button retries the start; while still offline, the drawer stays empty.
        offlineDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppDriver.idle()
        assertTrue(AppDriver.drawerItems(main).isEmpty())
        // Connecting wifi before the second press lets the retry build the online drawer, headed
        // by Beranda with a WordpressFragment page.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        offlineDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppDriver.idle()
        assertEquals("Beranda", AppDriver.drawerItems(main).first().title.toString())
        assertTrue(AppDriver.shownPage(main) is WordpressFragment)
    }

    @Test
    fun aLastReadPositionOfTwoPartsKeepsTheLocalOne() {
        // The sixth argument is a last-read position of two colon-separated parts; the start must
        // neither finish nor write prefSura from it.
        Session.saveUserDetail("7", "Ahmad", "ahmad@mail.example", "0812", "1", "2:255", "", "", "", "0", "0", "")
        val main = AppDriver.startMain()
        assertFalse(main.isFinishing)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("prefSura"))
        assertTrue(AppDriver.shownPage(main) is WordpressFragment)
    }

    @Test
    fun theMapPageKeepsTheToolbarInPlaceAndBerandaLetsItScroll() {
        val main = AppDriver.startMain()
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        fun flags() = (toolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags
        AppDriver.openDrawerEntry(main, "Majelis Ilmu & Sekolah")
        // Advances the looper clock by 100 ms, so delayed work from the page switch runs before
        // the flags are read.
        AppDriver.idleFor(100)
        assertEquals(0, flags())
        AppDriver.openDrawerEntry(main, "Beranda")
        AppDriver.idleFor(100)
        // Beranda must set scroll and enter-always again, so the zero flags left by the map page
        // do not stay.
        assertEquals(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS, flags())
    }
}
