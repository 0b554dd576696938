/*
 * Robolectric tests for the Arabic dictionary search and the online translation screen, both
 * reached through the app's own drawer and overview pages. Each test starts the local server in
 * @Before, then open() builds the screen and the helpers drive it by typing, tapping menu items
 * and waiting with AppDriver.until. lookUp waits until the search has both replaced the list
 * adapter and hidden the loading layer, so rows are read only once a search has finished. The
 * translation test stops the server partway through and starts it again before its last assertion.
 */
package com.talderix.hijrahapp.providers.kamus

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.MaktabahDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class KamusTest {

    @Before
    fun server() = StandInServer.start()

    /**
     * Goes from a freshly started main screen with data, through the "Bahasa Arab" drawer entry,
     * to the overview entry named by the caller, and returns the HolderActivity that entry opens.
     */
    private fun open(entry: String): HolderActivity {
        val main = MaktabahDriver.startWithData()
        AppDriver.openDrawerEntry(main, "Bahasa Arab")
        return MaktabahDriver.openOverviewEntry(AppDriver.shownPage(main)!!, entry)
    }

    /** Searches the dictionary and gives the rows shown, as "arabic = indonesia". */
    private fun lookUp(holder: HolderActivity, word: String): List<String> {
        val list = holder.findViewById<ListView>(android.R.id.list)
        // The old adapter is kept so the wait can compare by identity; a search installs a new
        // adapter, and without this check the old rows could be read as the answer.
        val before = list.adapter
        MaktabahDriver.search(holder, word)
        // Both conditions are needed: the adapter can be swapped while the loading layer is still
        // up.
        AppDriver.until("the search for $word") { list.adapter !== before && holder.findViewById<View>(R.id.loadinglayer).visibility != View.VISIBLE }
        // getView with a null convertView builds a fresh row for each position, so each row's
        // arabic and indonesia texts are read separately and joined with " = ".
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.map {
            it.findViewById<TextView>(R.id.arabic).text.toString() + " = " + it.findViewById<TextView>(R.id.indonesia).text
        }
    }

    @Test
    fun theDictionaryFindsWordsBothWaysAndShowsWhenNothingMatches() {
        val holder = open("Kamus Arab-Indonesia")
        // An Indonesian word finds exactly one row, with the Arabic side vowelled.
        assertEquals(listOf("بَيْتٌ = rumah"), lookUp(holder, "rumah"))
        // Arabic typed without vowel marks still finds the vowelled entry; only the first row is
        // checked, so other matches may follow it.
        assertEquals("كِتَابٌ = buku, kitab", lookUp(holder, "كتاب").first())
        val noResult = holder.findViewById<View>(R.id.noresult)
        // The no-result view stays invisible while searches have hits.
        assertEquals(View.INVISIBLE, noResult.visibility)
        assertEquals(emptyList<String>(), lookUp(holder, "zzzz"))
        assertEquals(View.VISIBLE, noResult.visibility)
    }

    @Test
    fun onlineTranslationShowsTheTranslatedTextAndSharesIt() {
        val holder = open("Terjemah Online")
        // Sets the input, taps translate and waits until an activity start is queued; peeking
        // leaves it queued for openStarted to open.
        fun translated(text: String): HolderActivity {
            holder.findViewById<EditText>(R.id.text).setText(text)
            AppDriver.tapMenu(holder, R.id.translate)
            AppDriver.until("the translation") { shadowOf(holder).peekNextStartedActivity() != null }
            return openStarted(HolderActivity::class.java)
        }
        val result = translated("rumah")
        assertEquals("بَيْتٌ", result.findViewById<EditText>(R.id.text).text.toString())
        AppDriver.tapMenu(result, R.id.share)
        // Share starts a chooser; the text travels in the Intent carried as its EXTRA_INTENT.
        val chooser = shadowOf(result).nextStartedActivity
        assertEquals("بَيْتٌ", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // a whole sentence, reserved characters, and Arabic input reach the translator
        assertEquals("أُمٌّ قَرَأَ كِتَابٌ di بَيْتٌ", translated("ibu membaca buku di rumah").findViewById<EditText>(R.id.text).text.toString())
        assertEquals("كِتَابٌ & بَيْتٌ", translated("buku & rumah").findViewById<EditText>(R.id.text).text.toString())
        // Arabic input goes the other way and comes back as Indonesian.
        assertEquals("air", translated("مَاءٌ").findViewById<EditText>(R.id.text).text.toString())

        // no answer from the translator: no result screen, the user is told the connection failed
        StandInServer.stop()
        holder.findViewById<EditText>(R.id.text).setText("rumah")
        AppDriver.tapMenu(holder, R.id.translate)
        // The wait compares the latest dialog's title with the connection-failure string, so an
        // unrelated dialog does not end it.
        AppDriver.until("the message") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == holder.getString(R.string.dialog_connection_title) }
        // The server is started again before the assertion, so a failing assertion does not leave
        // it stopped.
        StandInServer.start()
        // Nothing was queued to start: no result screen follows a failed translation.
        assertNull(shadowOf(holder).peekNextStartedActivity())
    }
}
