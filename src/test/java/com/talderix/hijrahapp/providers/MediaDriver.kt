package com.talderix.hijrahapp.providers

import android.content.ComponentName
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.attachmentviewer.MusicService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import standin.StandInServer

/** How the media tests reach their screens: the stand-in server, the player service, the YouTube player. */
internal object MediaDriver {

    /** The stand-in server, and the libraries' content providers for screens started without AppDriver. */
    fun start() {
        StandInServer.start()
        AppDriver.startProviders()
    }

    /** The player service as Android creates it for the screens that bind to it. */
    fun <T : MusicService> bound(type: Class<T>): T {
        val service = Robolectric.buildService(type).create().get()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, type), service.onBind(null))
        return service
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
        val web = AppDriver.views(playerView).filterIsInstance<WebView>().first()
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
}
