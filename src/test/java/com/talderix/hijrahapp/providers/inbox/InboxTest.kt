/*
 * Exercises the support inbox of a user logged in through KuisDriver: the drawer badge, the thread
 * list, a thread's HTML view with its links and attachments, replies by mail, and voice notes that
 * either upload or wait in a queue. inbox opens the drawer entry and waits for the list's progress
 * bar to hide. openFirst taps the top row and builds MessageDetailActivity from the intent that
 * tap started, since Robolectric does not launch it. fabOption picks an entry of the floating
 * button's dialog, where 1 leads to a mail reply and 2 to recording. Some tests read private
 * recorder fields by reflection, and one swaps in a MediaRecorder shadow.
 */
package com.talderix.hijrahapp.providers.inbox

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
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
import com.talderix.hijrahapp.providers.inbox.utils.PendingAudioManager
import com.talderix.hijrahapp.providers.kuis.KuisDriver
import com.talderix.hijrahapp.providers.videos.player.YoutubeFullScreen
import com.talderix.hijrahapp.row
import com.talderix.hijrahapp.texts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.StandInServer
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** Issue 10: the support inbox of a logged-in user, its threads, replies and voice notes. */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun inbox(main: MainActivity): RecyclerView {
        AppDriver.openDrawerEntry(main, "Tim Support")
        val fragment = AppDriver.shownPage(main) as MessageListFragment
        val progress = fragment.requireView().findViewById<ProgressBar>(R.id.progressBarMessages)
        // The list is returned only after the progress bar hides.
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
        // A main-frame GET with a gesture, as produced when a user taps a link in the page.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client must take over every link given here; the result is the activity it started,
        // or null when the page handled the link itself.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
        return shadowOf(detail).nextStartedActivity
    }

    @Test
    fun theInboxListsTheUsersThreadsNewestFirstWithTheBadgeAndATapOpensTheThread() {
        val main = KuisDriver.login("aisyah@mail.example", "Aisyah").get()
        // The badge sits in the action view of the eighth drawer item.
        val badge = main.findViewById<NavigationView>(R.id.nav_view).menu.getItem(7).actionView!!.findViewById<TextView>(R.id.badge)
        assertEquals("2", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)
        val list = inbox(main)
        // The newest thread comes first.
        assertEquals(listOf("Zakat penghasilan", "Tanya tata cara shalat jamak"), list.texts(R.id.threadSubject))

        val detail = openFirst(main, list).get()
        // Opening a thread stores its id in Config.threadIdPesan, and the intent carries the
        // thread's messages as a JSON array.
        assertEquals("T1002", Config.threadIdPesan)
        assertEquals(2, JSONArray(detail.intent.getStringExtra("emails")).length())
        val html = shadowOf(detail.findViewById<WebView>(R.id.webViewEmail)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("Apakah zakat penghasilan dihitung per bulan?") && html.contains("jawaban.wav"))
        // The reply appears above the question it answers.
        assertTrue(html.indexOf("Boleh per bulan") < html.indexOf("Apakah zakat"))

        fabOption(detail, 1)
        val mail = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail subject is the XREPLY prefix followed by the thread id.
        assertEquals("XREPLY T1002", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun attachmentLinksGoWhereTheirKindIsShown() {
        StandInServer.start()
        // Set by hand because this activity is built directly, not opened from the list.
        Config.threadIdPesan = "T1001"
        val detail = Robolectric.buildActivity(MessageDetailActivity::class.java,
            Intent(app, MessageDetailActivity::class.java).putExtra("emails", "[]")).setup().get()
        // Below, only the file name changes, and once the attachment id.
        val base = "https://mail-server.example/get_attachment.php?message_id=m102&attachment_id=a1&filename="
        // Images and videos open in AttachmentActivity.
        assertEquals(AttachmentActivity::class.java.name, link(detail, base + "ringkasan.png")!!.component!!.className)
        assertEquals(AttachmentActivity::class.java.name, link(detail, base + "video.mp4")!!.component!!.className)
        val youtube = link(detail, "https://youtu.be/abc123XYZ?t=30")!!
        assertEquals(YoutubeFullScreen::class.java.name, youtube.component!!.className)
        // The id and the 30-second start both come from the short link.
        assertEquals("abc123XYZ", youtube.getStringExtra("video_id"))
        assertEquals(30f, youtube.getFloatExtra("extra_time_start", 0f))
        // A Drive file link opens AudioPlayerActivity.
        assertEquals(AudioPlayerActivity::class.java.name,
            link(detail, "https://drive.google.com/file/d/FILE1/view?usp=sharing")!!.component!!.className)
        // audio plays in the page's own player
        assertEquals(null, link(detail, base.replace("a1", "a3") + "bacaan.mp3"))
        // An mp3 starts no activity; its player is a dialog with a status line.
        val player = ShadowAlertDialog.getLatestAlertDialog()
        val status = player.findViewById<TextView>(R.id.txtStatus)
        assertEquals("Loading audio...", status.text.toString())
        AppDriver.until("the mp3 plays") { status.text.toString() == "Playing..." }
        player.findViewById<View>(R.id.btnStop).performClick()
        // Stop also closes the dialog.
        assertTrue(!player.isShowing)
        // nothing is left to run: the player's progress poll ended with it
        AppDriver.idle()
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun aLinkEndingALineStaysWholeAndAnAttachmentKeepsItsName() {
        val message = JSONObject().put("sender_name", "Ustadz Hasan").put("received_at", "2025-01-10 13:40:00")
            .put("message", "Lihat https://kajian.example/fiqih/safar\nlalu tanyakan lagi")
            .put("attachments", JSONArray().put(JSONObject().put("message_id", "m102").put("attachment_id", "a4").put("filename", "Tanya & jawab #2+.pdf")))
        val detail = Robolectric.buildActivity(MessageDetailActivity::class.java,
            Intent(app, MessageDetailActivity::class.java).putExtra("emails", JSONArray().put(message).toString())).setup().get()
        val html = shadowOf(detail.findViewById<WebView>(R.id.webViewEmail)).lastLoadDataWithBaseURL.data
        // The newline ending the link becomes a br tag outside the anchor, so the link text is the
        // address alone.
        assertTrue(html, html.contains("<a href=\"https://kajian.example/fiqih/safar\">https://kajian.example/fiqih/safar</a><br>lalu tanyakan lagi"))
        // The href is read from the HTML, and its &amp; is turned back into & before parsing.
        val href = Regex("href=\"([^\"]*get_attachment[^\"]*)\"").find(html)!!.groupValues[1].replace("&amp;", "&")
        // The name comes back intact with & and # in it, so it is encoded in the query; left raw,
        // & would end the parameter and # would start a fragment.
        assertEquals("Tanya & jawab #2+.pdf", Uri.parse(href).getQueryParameter("filename"))
    }

    @Test
    fun anEmptyInboxSaysSoAndAnUnknownThreadEndsItsSpinner() {
        val main = KuisDriver.login("baru@mail.example", "Baru").get()
        val list = inbox(main)
        // A user with no threads gets an empty list, and the inbox_empty text is in view.
        assertEquals(0, list.adapter!!.itemCount)
        val page = (AppDriver.shownPage(main) as MessageListFragment).requireView()
        val empty = page.findViewById<TextView>(R.id.emptyMessages)
        assertEquals(app.getString(R.string.inbox_empty), empty.text.toString())
        assertEquals(View.VISIBLE, empty.visibility)
        // the new-message button lies inside the screen
        val button = page.findViewById<View>(R.id.fabNewMessage)
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        // The button's bottom edge, in window coordinates, lies within the window's height.
        assertTrue(at[1] + button.height <= main.window.decorView.height)

        val history = Robolectric.buildActivity(ThreadDetailActivity::class.java,
            Intent(app, ThreadDetailActivity::class.java).putExtra("threadId", "T9999")).setup().get()
        val spinner = history.findViewById<ProgressBar>(R.id.progressBar)
        // Even for a thread the server does not know, the spinner hides and a toast says so.
        AppDriver.until("the answer") { spinner.visibility == View.GONE }
        assertEquals("Thread tidak ditemukan", ShadowToast.getTextOfLatestToast())
    }

    /** Records a voice note in the open thread and sends it; the recording is a real file of two seconds. */
    private fun recordAndSend(detail: MessageDetailActivity): File {
        fabOption(detail, 2)
        // Reads the private audioRecorder field and its fileName by reflection; renaming either
        // field breaks this helper.
        val recorder = MessageDetailActivity::class.java.getDeclaredField("audioRecorder").apply { isAccessible = true }.get(detail)
        val file = File(AudioRecorder::class.java.getDeclaredField("fileName").apply { isAccessible = true }.get(recorder) as String)
        // 2048 bytes give the upload some content.
        file.writeBytes(ByteArray(2048) { it.toByte() })
        // The metadata shadow gives that path a duration of 2000 ms, the two seconds the app
        // reads.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.path), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        detail.findViewById<ImageView>(R.id.sendButton).performClick()
        return file
    }

    private fun history(threadId: String): List<String> {
        val activity = Robolectric.buildActivity(ThreadDetailActivity::class.java,
            Intent(app, ThreadDetailActivity::class.java).putExtra("threadId", threadId)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewThread)
        // The history is read once the list has an adapter.
        AppDriver.until("the history") { list.adapter != null }
        return list.texts(R.id.messageTextView)
    }

    @Test
    fun aSuperAdminsVoiceNoteReachesTheServerAndAFailedOneIsQueuedThenSent() {
        KuisDriver.login("ustadz@mail.example", "Ustadz Hasan")
        // the super admins are the remote configuration's list, read when the app starts
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The second start below happens only after the email is in the superadmin preference, so
        // Config.isSuperAdmin is set from it.
        AppDriver.until("the remote configuration") { prefs.getString("superadmin", "")!!.contains("ustadz@mail.example") }
        val controller = KuisDriver.start()
        val main = controller.get()
        val list = inbox(main)
        assertTrue(Config.isSuperAdmin)
        val detail = openFirst(main, list).get()
        fabOption(detail, 1)
        // A super admin's mail subject uses the XUSTADZ prefix.
        assertEquals("XUSTADZ T1004", shadowOf(detail).nextStartedActivity.getStringExtra(Intent.EXTRA_SUBJECT))

        val sent = recordAndSend(detail)
        // A sent note's file is deleted after its upload, and the thread's last message names it.
        AppDriver.until("the upload") { !sent.exists() }
        assertTrue(history("T1004").last().startsWith("Pesan suara: ${sent.name}"))

        // With the server down, the next note cannot upload.
        StandInServer.stop()
        val failed = recordAndSend(detail)
        val queue = app.getSharedPreferences("pending_audio_pref", 0)
        // The failed note waits in the pending_audio_list JSON of the pending_audio_pref
        // preferences.
        AppDriver.until("the queue") { queue.getString("pending_audio_list", "[]")!!.contains(failed.name) }
        StandInServer.start()
        // back on the inbox, online again: the queue is sent
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: ShadowNetworkCapabilities.newInstance()
        // The active network is given internet capability, and pausing then resuming the main
        // screen starts the retry.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        controller.pause().resume()
        // a voice note queued while the retry waits for its answer stays queued
        val later = File(app.externalCacheDir, "later.m4a").apply { writeBytes(ByteArray(16)) }
        // Queued while the retry is still waiting for the server.
        PendingAudioManager.enqueue(app, later.path, "T1004")
        AppDriver.until("the retry") { !failed.exists() && !queue.getString("pending_audio_list", "")!!.contains(failed.name) }
        val left = JSONArray(queue.getString("pending_audio_list", null))
        // Only the later note is left, because the retry removed just the entry it sent.
        assertEquals(listOf(later.path), (0 until left.length()).map { left.getJSONObject(it).getString("path") })
        // The retried note reached the thread.
        assertTrue(history("T1004").last().startsWith("Pesan suara: ${failed.name}"))
    }

    /** The device's recorder: prepare opens the output file, start needs a prepared recorder, stop fails when nothing was captured. */
    @Implements(MediaRecorder::class)
    class DeviceRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun prepare() {
            // Opening the output with rw creates the file and throws when the path cannot be
            // written, before the recorder prepares.
            RandomAccessFile(outputPath, "rw").close()
            super.prepare()
        }

        @Implementation
        override fun start() {
            // Fails unless prepare ran first.
            check(state == ShadowMediaRecorder.STATE_PREPARED) { "start called in an invalid state" }
            super.start()
        }

        @Implementation
        override fun stop() {
            // Always throws; the test below still expects a cancel to leave the recorder released.
            throw RuntimeException("stop failed.")
        }
    }

    @Test
    @RoboConfig(shadows = [DeviceRecorder::class])
    fun aRecordingStoppedAtOnceFreesTheMicrophoneAndOneThatCannotBeWrittenStartsNothing() {
        val main = KuisDriver.login("bilal@mail.example", "Bilal").get()
        val list = inbox(main)
        val detail = openFirst(main, list).get()
        fabOption(detail, 2)
        val audio = MessageDetailActivity::class.java.getDeclaredField("audioRecorder").apply { isAccessible = true }.get(detail)
        // The MediaRecorder held in AudioRecorder's private recorder field.
        val recorder = AudioRecorder::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(audio) as MediaRecorder
        detail.findViewById<ImageView>(R.id.cancelButton).performClick()
        // Cancel released the recorder although stop threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)

        // a new voice question while the cache folder cannot take the file
        val cache = app.externalCacheDir!!
        cache.deleteRecursively()
        // A plain file now sits where the cache folder was, so no file can be created inside it.
        cache.writeText("")
        (AppDriver.shownPage(main) as MessageListFragment).requireView().findViewById<View>(R.id.fabNewMessage).performClick()
        // The new-message dialogs are answered in turn, and the last choice tries to record.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // Recording fails with a toast instead of starting.
        assertEquals("Gagal merekam", ShadowToast.getTextOfLatestToast())
        // Removes the plain file left where the cache folder was.
        cache.delete()
    }
}
