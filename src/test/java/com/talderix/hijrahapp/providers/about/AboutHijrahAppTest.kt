/*
 * Opens the three text pages of the drawer in MainActivity and checks the first text each one
 * shows. It then follows the licence button and the toolbar share item through the intents they
 * start. A second test builds the privacy and references pages through AboutHijrahApp.newInstance
 * inside a HolderActivity.
 */
package com.talderix.hijrahapp.providers.about

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.agreePrivacy
import com.talderix.hijrahapp.providers.CustomIntent
import com.talderix.hijrahapp.startedIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The About, Privacy and References pages of the drawer. */
@RunWith(RobolectricTestRunner::class)
class AboutHijrahAppTest {

    /**
     * Collects the text of every TextView depth first, so first() gives the topmost text of a
     * page, its heading.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun theAboutPrivacyAndReferencesPagesShowTheirTextAndLinks() {
        agreePrivacy()
        val main = AppDriver.startMain()
        // Each drawer title is paired with the heading its page must show first. The title also
        // serves as the assert message.
        for ((entry, heading) in listOf("Tentang Kami" to "HijrahApp", "Kebijakan Privasi" to "Kebijakan Privasi", "Daftar Pustaka" to "Daftar Pustaka")) {
            AppDriver.openDrawerEntry(main, entry)
            assertEquals(entry, heading, texts((AppDriver.shownPage(main) as AboutHijrahApp).requireView()).first())
        }
        startedIntents()
        AppDriver.shownPage(main)!!.requireView().findViewById<Button>(R.id.lisensi).performClick()
        // The licence button opens a page whose only data is the bundled licence asset file.
        assertEquals(listOf("file:///android_asset/open_source_licenses.html"),
            startedIntents().last().getStringArrayExtra(MainActivity.FRAGMENT_DATA)!!.toList())

        // The share item does not share directly. It routes to CustomIntent with an empty target
        // and the "shareha" action, which CustomIntentTest covers.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.share, 0)
        val share = startedIntents().last()
        assertTrue(share.getSerializableExtra(MainActivity.FRAGMENT_CLASS) == CustomIntent::class.java)
        assertEquals(listOf("", "shareha"), share.getStringArrayExtra(MainActivity.FRAGMENT_DATA)!!.toList())
    }

    @Test
    fun theFactoryMakesThePrivacyAndTheReferencesPage() {
        // The holder starts on the "default" page. Each pass replaces the container's fragment,
        // and commitNow makes the new view ready for the check at once.
        val holder = AppDriver.startHolder(AboutHijrahApp::class.java, "about", "default")
        for ((type, heading) in listOf("privacy" to "Kebijakan Privasi", "references" to "Daftar Pustaka")) {
            holder.supportFragmentManager.beginTransaction().replace(R.id.container, AboutHijrahApp.newInstance(type)).commitNow()
            assertEquals(type, heading, texts(AppDriver.holderScreen(holder)!!.requireView()).first())
        }
    }
}
