package com.talderix.hijrahapp.providers

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.MusicService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import standin.StandInServer

/** How the media tests reach their screens: background work, tabs, list rows, started activities, the YouTube player. */
internal object MediaDriver {

    /** The stand-in server, and the libraries' content providers for screens started without AppDriver. */
    fun start() {
        StandInServer.start()
        AppDriver.startProviders()
    }

    /** The drawer entry with this title, on its tab with this title. */
    fun openTab(main: MainActivity, entry: String, tab: String): Fragment {
        AppDriver.openDrawerEntry(main, entry)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text.toString() == tab }.select()
        AppDriver.idle()
        return AppDriver.shownPage(main)!!
    }

    /** The player service as Android creates it for the screens that bind to it. */
    fun <T : MusicService> bound(type: Class<T>): T {
        val service = Robolectric.buildService(type).create().get()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, type), service.onBind(null))
        return service
    }

    /** The row at this position, scrolled into view. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        AppDriver.idleFor(100)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The last activity the app started, and nothing left after it. */
    fun started(): Intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.last()

    /** Starts the activity as Android would for this intent. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        AppDriver.idle()
        return activity
    }

    /**
     * The YouTube player view starts once the network is there, in a WebView whose page reports the IFrame API and the
     * player ready through its JavaScript bridge; here the test tells it both. Gives the WebView.
     */
    fun youtubeReady(playerView: View): WebView {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork ?: ShadowNetwork.newInstance(1)
        shadowOf(cm).networkCallbacks.filter { it.javaClass.name.startsWith("com.pierfrancescosoffritti") }.forEach { it.onAvailable(network) }
        AppDriver.idle()
        val web = webView(playerView)!!
        (shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).run {
            sendYouTubeIFrameAPIReady()
            sendReady()
        }
        AppDriver.idle()
        return web
    }

    /** Tells the player page's bridge the player's state (PLAYING, PAUSED, ENDED...). */
    fun youtubeState(web: WebView, state: String) {
        (shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).sendStateChange(state)
        AppDriver.idle()
    }

    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }
}
