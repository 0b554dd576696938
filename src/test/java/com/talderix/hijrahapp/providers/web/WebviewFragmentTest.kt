/*
 * Tests WebviewFragment shown in HolderActivity. The tests read the WebView through its shadow:
 * the loaded URL, loaded HTML and its WebViewClient. The `link` helper builds the request that
 * `shouldOverrideUrlLoading` decides on. Links kept in the app return false; listed outside links
 * return true and start an ACTION_VIEW intent. A search marker URL instead starts speech
 * recognition and then searches the recognised words.
 */
package com.talderix.hijrahapp.providers.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.widget.SearchWidgetProvider
import com.talderix.hijrahapp.startedIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** WebviewFragment in HolderActivity: a URL or inline HTML, links that leave the app, and the spoken search. */
@RunWith(RobolectricTestRunner::class)
class WebviewFragmentTest {

    private fun web(holder: HolderActivity) = AppDriver.holderScreen(holder)!!.requireView().findViewById<WebView>(R.id.webview)

    /**
     * A minimal main-frame GET request with a gesture and no headers, enough for the client's
     * decision.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    @Test
    fun aPageLoadsItsUrlAndSendsTheListedLinksToOtherApps() {
        val web = web(AppDriver.startHolder(WebviewFragment::class.java, "webview", "https://portal.example/kebijakan-privasi"))
        assertEquals("https://portal.example/kebijakan-privasi", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // Discards earlier started intents, so the later checks see only what the links start.
        startedIntents()
        // A link on the same site returns false, so the WebView loads it itself and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, link("https://portal.example/2024/06/artikel/")))
        assertTrue(startedIntents().isEmpty())
        // Chat, form, mail and map links each return true and start ACTION_VIEW for exactly that
        // URI.
        for (url in listOf("https://chat.whatsapp.com/abc", "https://docs.google.com/forms/d/1", "mailto:tim@mail.example", "geo:0,0")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, link(url)))
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), startedIntents().last().let { it.action to it.data })
        }
    }

    @Test
    fun inlineHtmlIsShownInTheApp() {
        val page = AppDriver.startHolder(WebviewFragment::class.java, "webview", "https://portal.example/")
        startedIntents()
        // Passing HTML opens a new holder that loads it with `loadDataWithBaseURL` instead of a
        // URL.
        HolderActivity.startWebViewActivity(page, "", false, false, "<p>Selengkapnya</p>")
        val shown = shadowOf(web(openStarted(HolderActivity::class.java))).lastLoadDataWithBaseURL
        assertEquals("<p>Selengkapnya</p>", shown.data)
    }

    @Test
    fun theMicMarkerSearchesTheSpokenWords() {
        // The mic marker URL makes the fragment ask for speech recognition for a result instead of
        // loading a page.
        val holder = AppDriver.startHolder(WebviewFragment::class.java, "webview", SearchWidgetProvider.SEARCH_URL_MIC)
        val asked = shadowOf(holder).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("zakat fitrah"))
        // Delivers a recognition result with one phrase.
        shadowOf(holder).receiveResult(asked.intent, Activity.RESULT_OK, spoken)
        AppDriver.idle()
        // The phrase is URL-encoded into the query, so the space becomes %20.
        assertEquals(SearchWidgetProvider.SEARCH_URL + "?q=zakat%20fitrah", shadowOf(web(holder)).lastLoadedUrl)
    }
}
