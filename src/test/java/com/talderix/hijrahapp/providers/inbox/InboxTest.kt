package com.talderix.hijrahapp.providers.inbox

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.ui.AttachmentActivity
import com.talderix.hijrahapp.attachmentviewer.ui.AudioPlayerActivity
import com.talderix.hijrahapp.providers.inbox.threadid.ThreadDetailActivity
import com.talderix.hijrahapp.providers.inbox.utils.AudioRecorder
import com.talderix.hijrahapp.providers.kuis.KuisDriver
import com.talderix.hijrahapp.providers.videos.player.YoutubeFullScreen
import com.talderix.hijrahapp.row
import com.talderix.hijrahapp.texts
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.StandInServer
import java.io.File

/** Issue 10: the support inbox of a logged-in user, its threads, replies and voice notes. */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun inbox(main: MainActivity): RecyclerView {
        AppDriver.openDrawerEntry(main, "Tim Support")
        val fragment = AppDriver.shownPage(main) as MessageListFragment
        val progress = fragment.requireView().findViewById<ProgressBar>(R.id.progressBarMessages)
        AppDriver.until("the threads") { progress.visibility == View.GONE }
        return fragment.requireView().findViewById(R.id.recyclerViewMessages)
    }

    /** Opens the thread of the first row, as a tap does. */
    private fun openFirst(main: MainActivity, list: RecyclerView): ActivityController<MessageDetailActivity> {
        list.row(0).performClick()
        return Robolectric.buildActivity(MessageDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun fabOption(detail: MessageDetailActivity, which: Int) {
        detail.findViewById<FloatingActionButton>(R.id.fabButton).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
        AppDriver.idle()
    }

    private fun link(detail: MessageDetailActivity, url: String): Intent? {
        val web = detail.findViewById<WebView>(R.id.webViewEmail)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
        return shadowOf(detail).nextStartedActivity
    }

    @Test
    fun theInboxListsTheUsersThreadsNewestFirstWithTheBadgeAndATapOpensTheThread() {
        val main = KuisDriver.login("aisyah@mail.example", "Aisyah").get()
        val badge = main.findViewById<NavigationView>(R.id.nav_view).menu.getItem(7).actionView!!.findViewById<TextView>(R.id.badge)
        assertEquals("2", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)
        val list = inbox(main)
        assertEquals(listOf("Zakat penghasilan", "Tanya tata cara shalat jamak"), list.texts(R.id.threadSubject))

        val detail = openFirst(main, list).get()
        assertEquals("T1002", Config.threadIdPesan)
        assertEquals(2, JSONArray(detail.intent.getStringExtra("emails")).length())
        val html = shadowOf(detail.findViewById<WebView>(R.id.webViewEmail)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("Apakah zakat penghasilan dihitung per bulan?") && html.contains("jawaban.wav"))
        assertTrue(html.indexOf("Boleh per bulan") < html.indexOf("Apakah zakat"))

        fabOption(detail, 1)
        val mail = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("XREPLY T1002", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun attachmentLinksGoWhereTheirKindIsShown() {
        StandInServer.start()
        Config.threadIdPesan = "T1001"
        val detail = Robolectric.buildActivity(MessageDetailActivity::class.java,
            Intent(app, MessageDetailActivity::class.java).putExtra("emails", "[]")).setup().get()
        val base = "https://mail-server.example/get_attachment.php?message_id=m102&attachment_id=a1&filename="
        assertEquals(AttachmentActivity::class.java.name, link(detail, base + "ringkasan.png")!!.component!!.className)
        assertEquals(AttachmentActivity::class.java.name, link(detail, base + "video.mp4")!!.component!!.className)
        val youtube = link(detail, "https://youtu.be/abc123XYZ?t=30")!!
        assertEquals(YoutubeFullScreen::class.java.name, youtube.component!!.className)
        assertEquals("abc123XYZ", youtube.getStringExtra("video_id"))
        assertEquals(30f, youtube.getFloatExtra("extra_time_start", 0f))
        assertEquals(AudioPlayerActivity::class.java.name,
            link(detail, "https://drive.google.com/file/d/FILE1/view?usp=sharing")!!.component!!.className)
        // audio plays in the page's own player
        assertEquals(null, link(detail, base.replace("a1", "a3") + "bacaan.mp3"))
        val player = ShadowAlertDialog.getLatestAlertDialog()
        val status = player.findViewById<TextView>(R.id.txtStatus)
        assertEquals("Loading audio...", status.text.toString())
        AppDriver.until("the mp3 plays") { status.text.toString() == "Playing..." }
        player.findViewById<View>(R.id.btnStop).performClick()
        assertTrue(!player.isShowing)
    }

    @Test
    fun anEmptyInboxSaysSoAndAnUnknownThreadEndsItsSpinner() {
        val main = KuisDriver.login("baru@mail.example", "Baru").get()
        val list = inbox(main)
        assertEquals(0, list.adapter!!.itemCount)
        val page = (AppDriver.shownPage(main) as MessageListFragment).requireView()
        val empty = page.findViewById<TextView>(R.id.emptyMessages)
        assertEquals(app.getString(R.string.inbox_empty), empty.text.toString())
        assertEquals(View.VISIBLE, empty.visibility)
        // the new-message button lies inside the screen
        val button = page.findViewById<View>(R.id.fabNewMessage)
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        assertTrue(at[1] + button.height <= main.window.decorView.height)

        val history = Robolectric.buildActivity(ThreadDetailActivity::class.java,
            Intent(app, ThreadDetailActivity::class.java).putExtra("threadId", "T9999")).setup().get()
        val spinner = history.findViewById<ProgressBar>(R.id.progressBar)
        AppDriver.until("the answer") { spinner.visibility == View.GONE }
        assertEquals("Thread tidak ditemukan", ShadowToast.getTextOfLatestToast())
    }

    /** Records a voice note in the open thread and sends it; the recording is a real file of two seconds. */
    private fun recordAndSend(detail: MessageDetailActivity): File {
        fabOption(detail, 2)
        val recorder = MessageDetailActivity::class.java.getDeclaredField("audioRecorder").apply { isAccessible = true }.get(detail)
        val file = File(AudioRecorder::class.java.getDeclaredField("fileName").apply { isAccessible = true }.get(recorder) as String)
        file.writeBytes(ByteArray(2048) { it.toByte() })
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.path), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        detail.findViewById<ImageView>(R.id.sendButton).performClick()
        return file
    }

    private fun history(threadId: String): List<String> {
        val activity = Robolectric.buildActivity(ThreadDetailActivity::class.java,
            Intent(app, ThreadDetailActivity::class.java).putExtra("threadId", threadId)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewThread)
        AppDriver.until("the history") { list.adapter != null }
        return list.texts(R.id.messageTextView)
    }

    @Test
    fun aSuperAdminsVoiceNoteReachesTheServerAndAFailedOneIsQueuedThenSent() {
        KuisDriver.login("ustadz@mail.example", "Ustadz Hasan")
        // the super admins are the remote configuration's list, read when the app starts
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        AppDriver.until("the remote configuration") { prefs.getString("superadmin", "")!!.contains("ustadz@mail.example") }
        val controller = KuisDriver.start()
        val main = controller.get()
        val list = inbox(main)
        assertTrue(Config.isSuperAdmin)
        val detail = openFirst(main, list).get()
        fabOption(detail, 1)
        assertEquals("XUSTADZ T1004", shadowOf(detail).nextStartedActivity.getStringExtra(Intent.EXTRA_SUBJECT))

        val sent = recordAndSend(detail)
        AppDriver.until("the upload") { !sent.exists() }
        assertTrue(history("T1004").last().startsWith("Pesan suara: ${sent.name}"))

        StandInServer.stop()
        val failed = recordAndSend(detail)
        val queue = app.getSharedPreferences("pending_audio_pref", 0)
        AppDriver.until("the queue") { queue.getString("pending_audio_list", "[]")!!.contains(failed.name) }
        StandInServer.start()
        // back on the inbox, online again: the queue is sent
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        controller.pause().resume()
        AppDriver.until("the retry") { !failed.exists() }
        assertEquals("[]", queue.getString("pending_audio_list", null))
        assertTrue(history("T1004").last().startsWith("Pesan suara: ${failed.name}"))
    }
}
