/*
 * Hosts a WebView whose start comes from the fragment arguments: a URL, raw HTML shown against
 * that URL, or the microphone marker that starts speech recognition first. onCreateView sets up
 * the WebView and picks one of these three starts. After that, the speech callback and the link
 * hook openOutside steer the same WebView. The progress bar is shown when a page starts, filled by
 * the Chrome client and hidden when the page finishes. The host calls handleBackPress so page
 * history is used up before the fragment is left, and the lifecycle overrides pause, resume and
 * destroy the WebView along with the fragment.
 */
package com.talderix.hijrahapp.providers.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.inherit.BackPressFragment
import com.talderix.hijrahapp.providers.widget.SearchWidgetProvider

/**
 * Shows FRAGMENT_DATA[0] in a WebView, or the HTML of "loadwithdata" when given. The marker
 * SearchWidgetProvider.SEARCH_URL_MIC asks for a spoken query and searches it. Links that
 * Config says to open outside (OPEN_OUTSIDE_WEBVIEW, OPEN_ALL_OUTSIDE_EXCEPT), and links that are
 * not http(s), go to another app. Back goes back in the page history first.
 */
class WebviewFragment : Fragment(), BackPressFragment {

    /**
     * Assigned in onCreateView; the speech callback, handleBackPress and the lifecycle overrides
     * use it afterwards.
     */
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar

    /**
     * Registered as a field so the launcher exists before the fragment is created, as the Activity
     * Result API requires. On success with a transcript, the first one is encoded into q: spoken
     * "hello world" loads SEARCH_URL?q=hello%20world. A cancel or an empty result loads the bare
     * search page.
     */
    private val speechLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        webView.loadUrl(
            if (result.resultCode == Activity.RESULT_OK && spoken != null) SearchWidgetProvider.SEARCH_URL + "?q=" + Uri.encode(spoken)
            else SearchWidgetProvider.SEARCH_URL
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_webview, container, false)
        webView = root.findViewById(R.id.webview)
        progress = root.findViewById(R.id.webview_progress)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Every navigation inside the page goes through openOutside; returning true stops the
        // WebView from loading that link itself.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                openOutside(request.url.toString())

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
            }
        }

        // A missing argument array or first entry becomes the empty string, so the checks below
        // never see null.
        val url = arguments?.getStringArray(MainActivity.FRAGMENT_DATA)?.getOrNull(0) ?: ""
        val withData = arguments?.getString("loadwithdata")
        when {
            // The URL serves only as the base for relative links in the given HTML, and only when
            // it starts with http, which also covers https; otherwise the base is null.
            withData != null -> webView.loadDataWithBaseURL(url.takeIf { it.startsWith("http") }, withData, "text/html", "UTF-8", null)
            // The marker itself is never loaded; the WebView stays empty until the speech result
            // or its fallback arrives.
            url == SearchWidgetProvider.SEARCH_URL_MIC -> askSpokenQuery()
            else -> webView.loadUrl(url)
        }
        return root
    }

    private fun askSpokenQuery() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "id-ID")
        try {
            speechLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            webView.loadUrl(SearchWidgetProvider.SEARCH_URL)
        }
    }

    /**
     * Returns true when the link was handed to another app instead of being loaded here.
     */
    private fun openOutside(url: String): Boolean {
        val explicit = Config.OPEN_EXPLICIT_EXTERNAL &&
                (!url.startsWith("http") || Config.OPEN_OUTSIDE_WEBVIEW.any { url.contains(it) })
        // An empty OPEN_ALL_OUTSIDE_EXCEPT turns this rule off. Otherwise a link containing none
        // of its fragments leaves the app: with the list holding one domain, a link to any other
        // domain opens outside.
        val notExcepted = Config.OPEN_ALL_OUTSIDE_EXCEPT.isNotEmpty() && Config.OPEN_ALL_OUTSIDE_EXCEPT.none { url.contains(it) }
        if (!explicit && !notExcepted) return false
        try {
            val intent = if (url.startsWith("intent://")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            else Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no app takes the link, a short notice is shown, yet true is still returned so
            // the WebView does not load it either.
            Toast.makeText(requireContext(), R.string.no_app, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * Returning false lets the host handle back as usual once the page history is used up.
     */
    override fun handleBackPress(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    /**
     * Ties the WebView's end to the view, not the fragment; a new WebView is assigned on the next
     * onCreateView.
     */
    override fun onDestroyView() {
        webView.destroy()
        super.onDestroyView()
    }
}
