/*
 * Shows one or more inbox messages as generated HTML in a WebView and offers reply actions through
 * a floating button. onCreate reads one of two inputs from the launching intent. The first is a
 * JSON array under "emails", which is sorted newest first, stripped of quoted replies and rendered
 * as a stack of messages. The second is a set of single-message extras keyed by "messageId". Taps
 * on http(s) links in the page go, by extension or host, to the image/video viewer, an in-dialog
 * audio player, the audio player activity, a YouTube player or an in-app web view. The floating
 * button hides and shows with scrolling and opens a menu whose voice option drives the shared
 * AudioRecorder, whose upload callbacks open and close a loading dialog.
 */
package com.talderix.hijrahapp.providers.inbox

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.model.MediaAttachment
import com.talderix.hijrahapp.attachmentviewer.ui.AttachmentActivity
import com.talderix.hijrahapp.attachmentviewer.ui.AudioPlayerActivity
import com.talderix.hijrahapp.providers.inbox.threadid.ThreadDetailActivity
import com.talderix.hijrahapp.providers.inbox.utils.AttachmentsPlayer
import com.talderix.hijrahapp.providers.inbox.utils.AudioRecorder
import com.talderix.hijrahapp.providers.inbox.utils.LoadingDialogFragment
import com.talderix.hijrahapp.providers.videos.player.YoutubeFullScreen
import com.talderix.hijrahapp.util.Helper
import com.talderix.hijrahapp.util.ThemeUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap

class MessageDetailActivity : AppCompatActivity() {

    private lateinit var webViewEmail: WebView
    private lateinit var fabButton: FloatingActionButton
    /**
     * Last WebView scroll offset seen by the touch listener. Only ACTION_MOVE events update it, so
     * each move's direction is judged against the previous move, not against the touch-down
     * position.
     */
    private var lastScrollY = 0
    /**
     * Only onRequestPermissionsResult reads this code here; a permission request made against this
     * activity with the same code gets its result reported by a toast there.
     */
    private val AUDIO_PERMISSION_REQUEST_CODE = 123

    private lateinit var recordingControls: LinearLayout
    private lateinit var cancelButton: ImageView
    private lateinit var sendButton: ImageView
    private lateinit var timerTextView: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Holds the dialog shown while an upload runs; dismissLoadingDialog sets it back to null.
     */
    private var loadingDialog: LoadingDialogFragment? = null
    /**
     * Created at the end of onCreate. The menu and both recording buttons share this one instance,
     * and the menu shows a toast instead if it is still null.
     */
    private var audioRecorder: AudioRecorder? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the inflated views pick it up.
        ThemeUtils.setTheme(this)
        setContentView(R.layout.activity_email_detail)


        // Pads the root content view by the system bar insets so the page and button sit between
        // the status and navigation bars. Left and right padding keep their existing values, and
        // the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { view, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBarsInsets.top, view.paddingRight, systemBarsInsets.bottom)
            insets
        }



        webViewEmail = findViewById(R.id.webViewEmail)
        fabButton = findViewById(R.id.fabButton)
        recordingControls = findViewById(R.id.recordingControls)
        cancelButton = findViewById(R.id.cancelButton)
        sendButton = findViewById(R.id.sendButton)
        timerTextView = findViewById(R.id.timerTextView)
        progressBar = findViewById(R.id.progressBar1)


        webViewEmail.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)
        progressBar.max = 10
        progressBar.isIndeterminate = true

        // Scrolling down (offset growing) slides the button out and scrolling up brings it back.
        // Returning false leaves the event to the WebView, so scrolling itself still works.
        webViewEmail.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_MOVE) {
                val currentScrollY = webViewEmail.scrollY
                when {
                    currentScrollY > lastScrollY -> hideFAB()
                    currentScrollY < lastScrollY -> showFAB()
                }
                lastScrollY = currentScrollY
            }
            false
        }




        // Only http and https taps are taken over; every other scheme falls through to the default
        // WebViewClient handling.
        webViewEmail.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                // With a null request the string becomes "null", which fails the scheme check and
                // falls through to the default handling.
                val url = request?.url.toString()

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    when {
                        // Each test is a substring match anywhere in the URL, case-sensitive,
                        // checked in this order. So a URL like ".../photo.jpg?x=.mp3" goes to the
                        // image viewer, because the image test runs before the audio test.
                        url.contains(".jpg") || url.contains(".png") || url.contains(".gif") || url.contains(".bmp") || url.contains(".webp") || url.contains(
                            ".jpeg"
                        ) -> {
                            val mediaAttachment = MediaAttachment.withImage(url)
                            AttachmentActivity.startActivity(this@MessageDetailActivity, mediaAttachment)
                        }
                        url.contains(".mp4") || url.contains(".webm") || url.contains(".mov") -> {
                            val mediaAttachment = MediaAttachment.withVideo(url)
                            AttachmentActivity.startActivity(this@MessageDetailActivity, mediaAttachment)
                        }
                        url.contains(".mp3") || url.contains(".m4a") || url.contains(".wav") -> {
                            // Sets a global flag before opening the audio dialog; nothing here
                            // resets it.
                            Config.isAudiokajian = true
                            showAudioPlayerDialog(url)
                        }
                        // Only Drive file links in the shared-view form are handled here; the file
                        // id is turned into a direct download link for the audio player.
                        url.contains("drive.google.com/file/d/") && url.contains("/view?usp=sharing") -> {
                            val downloadUrl = convertDriveLink(url)
                            AudioPlayerActivity.startActivity(this@MessageDetailActivity, downloadUrl, "Pesan Suara")

                        }
                        url.contains("youtu.be/") || url.contains("youtube.com/") -> {
                            // A parsed link opens the full-screen player with the second value as
                            // a float start time, or 0 when it is null. Links it cannot parse open
                            // in the in-app web view instead.
                            val extractedParams = Helper.extractYouTubeParams(url)
                            if (extractedParams != null) {
                                val videoId = extractedParams.first
                                val startTime = extractedParams.second?.toFloat() ?: 0f

                                val intent = Intent(this@MessageDetailActivity, YoutubeFullScreen::class.java)
                                intent.putExtra("video_id", videoId)
                                intent.putExtra("extra_time_start", startTime)
                                startActivity(intent)
                            } else {
                                HolderActivity.startWebViewActivity(this@MessageDetailActivity, url, true, true, null)
                            }
                        }
                        else -> {
                            HolderActivity.startWebViewActivity(this@MessageDetailActivity, url, true, true, null)
                        }
                    }
                    // Returning true stops this WebView from loading the link, since another
                    // screen or dialog has taken it.
                    return true
                }

                return super.shouldOverrideUrlLoading(view, request)
            }

        }


        // The two inputs are exclusive: when "emails" is present, the single-message extras are
        // never read.
        val emails = intent.getStringExtra("emails")

        // Ambil messageId dari intent
        val messageId: String? = intent.getStringExtra("messageId")

        if (emails != null) {
            try {
                // A malformed array, or any entry missing sender_name, message or received_at,
                // throws JSONException. It is only printed, and since loading happens inside the
                // try, one bad entry leaves the whole page blank.
                val jsonArray = JSONArray(emails)

                // Konversi JSONArray ke List untuk sorting
                val emailList = mutableListOf<JSONObject>()
                for (i in 0 until jsonArray.length()) {
                    emailList.add(jsonArray.getJSONObject(i))
                }

                // Urutkan dari pesan terbaru ke terlama berdasarkan received_at
                emailList.sortByDescending { it.getString("received_at") }

                val htmlContent = StringBuilder()

                for (email in emailList) {
                    // All server text is HTML-escaped before it goes into the markup, so tags
                    // inside a message show as text rather than rendering.
                    val senderEmail = TextUtils.htmlEncode(email.getString("sender_name"))
                    val messageContent = email.getString("message")
                    val messageContentEncoded = TextUtils.htmlEncode(messageContent).replace("\n", "<br>")
                    val receivedAtOldFormatted = email.getString("received_at")
                    // The date is reformatted first and then escaped, so escaping applies to the
                    // displayed form.
                    val receivedAt = TextUtils.htmlEncode(Helper.formatDateEmailServer(receivedAtOldFormatted))

                    // This must run after htmlEncode and the "\n" to "<br>" step, because it
                    // splits on "<br>" and looks for "&gt;" rather than ">".
                    val cleanedMessage = removeReplyText(messageContentEncoded)
                    // Links are added last so htmlEncode does not escape their tags. The wrapped
                    // URL is already encoded, so "&" appears as "&amp;" in the href and the
                    // browser decodes it back.
                    val finalMessage = convertUrlsToLinks(cleanedMessage)

                    val emailHtml = StringBuilder()
                    emailHtml.append("""
                    <div>
                        <div style="text-align: right; margin-left: auto; margin-right: 0;">
                        <b>📩 Dari:</b> ${senderEmail}<br>
                        <small>${receivedAt}</small><br>
                    </div>
                    <br>
                    <br> 
                    <b>📝 Pesan:</b><br>
                    <p>${finalMessage}</p>
                    </div>
                     """.trimIndent())


                    // optJSONArray gives null for a missing key, so entries without attachments
                    // skip this section. Each listed attachment must still have filename,
                    // message_id and attachment_id, or getString throws.
                    val attachmentsArray = email.optJSONArray("attachments")
                    if (attachmentsArray != null && attachmentsArray.length() > 0) {
                        emailHtml.append("<b>📎 Lampiran:</b><br>")
                        for (j in 0 until attachmentsArray.length()) {
                            val attachment = attachmentsArray.getJSONObject(j)
                            // The filename is URL-encoded so characters such as spaces or "&" do
                            // not break the query. The finished URL is then HTML-escaped for the
                            // href attribute.
                            val filename = attachment.getString("filename")

                            // Buat link download
                            val downloadUrl = "https://mail-server.example/get_attachment.php?message_id=${attachment.getString("message_id")}&attachment_id=${attachment.getString("attachment_id")}&filename=${URLEncoder.encode(filename, "UTF-8")}"
                            Log.d("Attachment URL", downloadUrl)

                            emailHtml.append("""
                        <a href="${TextUtils.htmlEncode(downloadUrl)}"><h4>${TextUtils.htmlEncode(filename)}</h4></a>
                    """.trimIndent())
                        }
                    }

                    htmlContent.append(emailHtml.toString())
                    // A rule follows every message, including the last one.
                    htmlContent.append("<hr>")
                }

                // ✅ Styling untuk wrap konten HTML dan mode malam
                val wrappedContent = """
                <style>
                    body { 
                        word-wrap: break-word; 
                        overflow-wrap: break-word; 
                        ${if (Config.MODEMALAM) "background-color: #121212; color: #e0e0e0;" else ""} 
                    }
                    a { color: ${if (Config.MODEMALAM) "#89cfff" else "#1e90ff"}; text-decoration: none; }
                </style>
                    """ + htmlContent.toString()

                // The style block is prepended without html or head tags and applies to the whole
                // page. Night colours come from Config.MODEMALAM as read at this moment. A null
                // base URL loads the page as about:blank, and the explicit UTF-8 keeps the emoji
                // and text intact.
                webViewEmail.loadDataWithBaseURL(null, wrappedContent, "text/html", "UTF-8", null)

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (messageId != null) {


            val senderEmail = intent.getStringExtra("senderEmail")
            val receivedAt = intent.getStringExtra("receivedAt")
            val messageContent = intent.getStringExtra("messageContent")
            // A missing extra, or one that is not an ArrayList, becomes an empty list, so the
            // attachment section is skipped.
            val attachments = intent.getSerializableExtra("attachments")?.let {
                it as? ArrayList<HashMap<String, String>>
            } ?: ArrayList() // Amankan dari null





            // All three text extras are required; if any is missing, only an error is logged and
            // the page stays blank. This path does not call removeReplyText, so quoted replies
            // remain in the text.
            if (senderEmail != null && receivedAt != null && messageContent != null) {
                Log.d("MessageDetailActivityLog", "Received messageId: $messageId")
                Log.d("MessageDetailActivityLog", "Sender: $senderEmail, Received At: $receivedAt")
                Log.d("MessageDetailActivityLog", "Message: $messageContent")

                val receivedAtFormatted = TextUtils.htmlEncode(Helper.formatDateEmailServer(receivedAt))
                val messageContentEncoded = TextUtils.htmlEncode(messageContent).replace("\n", "<br>")
                val senderEmailEncoded = TextUtils.htmlEncode(senderEmail)
                val finalMessage = convertUrlsToLinks(messageContentEncoded)

                val htmlContent = StringBuilder()
                htmlContent.append("""
                <div>
                    <div style="text-align: right; margin-left: auto; margin-right: 0;">
                        <b>📩 Dari:</b> $senderEmailEncoded<br>
                        <small>$receivedAtFormatted</small><br>
                    </div>
                    <br><b>📝 Pesan:</b><br>
                    <p>$finalMessage</p>
                </div>
                """.trimIndent())


                if (attachments.isNotEmpty()) {
                    htmlContent.append("<b>📎 Lampiran:</b><br>")
                    attachments.forEachIndexed { index, attachment ->
                        val attachmentId = attachment["attachment_id"] ?: "unknown"
                        val filename = attachment["filename"] ?: "unknown_file"
                        val messageIdAttachment = attachment["message_id"] ?: messageId // Gunakan messageId default jika tidak tersedia

                        val downloadUrl = "https://mail-server.example/get_attachment.php?message_id=${messageIdAttachment}&attachment_id=${attachmentId}&filename=${URLEncoder.encode(filename, "UTF-8")}"
                        Log.d("Attachment URL", "[$index] $downloadUrl")

                        // Links in this path are numbered from 1, e.g. "1. report.pdf"; the JSON
                        // path shows bare filenames.
                        htmlContent.append("""
                        <a href="${TextUtils.htmlEncode(downloadUrl)}"><h4>${index + 1}. ${TextUtils.htmlEncode(filename)}</h4></a>
                        """.trimIndent())
                    }
                }

                // ✅ Styling untuk wrap konten HTML dan mode malam
                val wrappedContent = """
                <style>
                    body { 
                        word-wrap: break-word; 
                        overflow-wrap: break-word; 
                        ${if (Config.MODEMALAM) "background-color: #121212; color: #e0e0e0;" else ""} 
                    }
                    a { color: ${if (Config.MODEMALAM) "#89cfff" else "#1e90ff"}; text-decoration: none; }
                </style>
                    """ + htmlContent.toString()

                webViewEmail.loadDataWithBaseURL(null, wrappedContent, "text/html", "UTF-8", null)
            } else {
                Log.e("MessageDetailActivityLog", "Missing required data for messageId: $messageId")
            }
        }
        // The recorder gets the thread id held in Config at creation time, while the menu options
        // below read Config.threadIdPesan again on every tap.
        val threadIdPesan = Config.threadIdPesan
        audioRecorder = AudioRecorder(this, recordingControls, fabButton, timerTextView, threadIdPesan).apply {
            // Upload start and end toggle the loading dialog, so each start is expected to be
            // followed by one finish.
            onUploadStarted = {
                showLoadingDialog()
            }

            onUploadFinished = {
                dismissLoadingDialog()
            }
        }

        // Fab for change options
        fabButton.setOnClickListener {
            val options = arrayOf(
                "Lihat percakapan sebelumnya",  // Kembali ke ThreadDetailActivity
                "Balas dengan tulisan",
                "Balas dengan suara"
            )

            // The tapped index decides the action: 0 opens the thread view for the current thread
            // id, 1 starts a text reply, and 2 starts or stops voice recording.
            AlertDialog.Builder(this)
                .setItems(options) { _, which ->
                    when (which) {
                        0 -> {
                                val intent = Intent(this, ThreadDetailActivity::class.java).apply {
                                putExtra("threadId", Config.threadIdPesan)
                                }
                                startActivity(intent)
                        }
                        1 -> Helper.sendEmailKonsultasi(this, Config.threadIdPesan)
                        2 -> {
                            // The non-null local shadows the field; return@setItems leaves only
                            // this click handler.
                            val audioRecorder = audioRecorder ?: run {
                                Toast.makeText(this, "Recorder belum siap", Toast.LENGTH_SHORT).show()
                                return@setItems
                            }
                            audioRecorder.toggleRecording()
                        }
                    }
                }
                .show()
        }

        // Tombol Batal
        cancelButton.setOnClickListener {
            // After the recording is cancelled or sent, the floating button is set visible again.
            audioRecorder?.cancelRecording()
            fabButton.visibility = View.VISIBLE
        }

        // Tombol Kirim
        sendButton.setOnClickListener {
            audioRecorder?.sendRecording()
            fabButton.visibility = View.VISIBLE
        }

    }

    /**
     * Drops quoted reply text from encoded, "<br>"-joined text. A line starting with one of these
     * day prefixes is dropped together with everything after it. A line ending in "menulis:" or
     * starting with "&gt;" is kept, but everything after it is dropped. The flag never resets.
     * Example: "Terima kasih<br>Pada Sen, X menulis:<br>&gt; lama" becomes "Terima kasih".
     */
    private fun removeReplyText(message: String): String {
        // Splitting on "<br>" works only because newlines were turned into "<br>" earlier. With no
        // "<br>" at all, the whole text is one line: it is kept, or, if it starts with a day
        // prefix, the result is empty.
        val lines = message.split("<br>")
        val cleanedLines = mutableListOf<String>()
        var startReply = false

        for (line in lines) {
            val trimmedLine = line.trim()

            if (trimmedLine.startsWith("Pada Sen,") ||
                trimmedLine.startsWith("Pada Sel,") ||
                trimmedLine.startsWith("Pada Rab,") ||
                trimmedLine.startsWith("Pada Kam,") ||
                trimmedLine.startsWith("Pada Jum,") ||
                trimmedLine.startsWith("Pada Sab,")) {
                startReply = true
            }

            if (!startReply) {
                cleanedLines.add(line)
            }

            if (trimmedLine.endsWith("menulis:") || trimmedLine.startsWith("&gt;")) {
                startReply = true
            }
        }

        return cleanedLines.joinToString("<br>")
    }

    /**
     * Each call creates a new fragment and shows it under the fragment's TAG.
     */
    private fun showLoadingDialog() {
        loadingDialog = LoadingDialogFragment.newInstance()
        loadingDialog?.show(supportFragmentManager, LoadingDialogFragment.TAG)
    }

    /**
     * When no dialog is held, this only clears the field.
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }



    /**
     * Takes the id segment between "/file/d/" and the next slash. For example, a path of
     * /file/d/abc123/view?usp=sharing gives id abc123 and a direct-download link on the same host.
     * Without a match, the fixed message text is returned in place of a URL.
     */
    private fun convertDriveLink(originalLink: String): String {
        val regex = "https://drive\\.google\\.com/file/d/([^/]+)/".toRegex()
        val matchResult = regex.find(originalLink)

        return if (matchResult != null) {
            val fileId = matchResult.groupValues[1]  // Ambil ID file dari URL asli
            "https://drive.google.com/uc?id=$fileId&authuser=0&export=download"  // Format link baru
        } else {
            "Invalid Google Drive link"
        }
    }

    private fun convertUrlsToLinks(message: String): String {
        // The text is HTML-encoded, so a "<" can only begin a "<br>" line break, which ends the path.
        val urlPattern = "(https?://[\\w-]+(\\.[\\w-]+)+(/[^\\s<]*)?)"
        val regex = Regex(urlPattern)
        return regex.replace(message) { matchResult ->
            val url = matchResult.value
            "<a href=\"$url\">$url</a>" // Gunakan tag <a> untuk membuat link
        }
    }

    private fun hideFAB() {
        // Moves the button down by its height plus 50 pixels, so it slides fully past its resting
        // spot. With a single target value, each new animator starts from the current offset.
        val animator = ObjectAnimator.ofFloat(fabButton, "translationY", fabButton.height + 50f)
        animator.start()
    }

    private fun showFAB() {
        val animator = ObjectAnimator.ofFloat(fabButton, "translationY", 0f)
        animator.start()
    }

    /**
     * Only the first grant result is checked, so only the first permission in the request counts.
     * On a grant, the toast asks the user to try again rather than resuming anything.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == AUDIO_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Izin diberikan. silahkan coba kembali", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Izin ditolak", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds a dialog that is not cancelable, so back presses and outside taps do not close it;
     * the Stop button closes it, and dismissal releases the player.
     */
    private fun showAudioPlayerDialog(audioUrl: String) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_audio_player, null)
        val btnPausePlay = dialogView.findViewById<Button>(R.id.btnPausePlay)
        val btnStop = dialogView.findViewById<Button>(R.id.btnStop)
        val txtStatus = dialogView.findViewById<TextView>(R.id.txtStatus)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)
        val seekBar = dialogView.findViewById<SeekBar>(R.id.seekBarAudio)

        val dialogBuilder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)

        val alertDialog = dialogBuilder.create()

        progressBar.visibility = View.VISIBLE
        txtStatus.text = "Loading audio..."

        // Declared before assignment so the onReady lambda can read the player's duration through
        // this variable. The seek bar max is 0 if the duration is null.
        var audioPlayer: AttachmentsPlayer? = null

        audioPlayer = AttachmentsPlayer(
            this,
            audioUrl,
            onReady = {
                progressBar.visibility = View.GONE
                txtStatus.text = "Playing..."
                seekBar.max = audioPlayer?.getDuration()?.toInt() ?: 0
            },
            onProgressUpdate = { _, position ->
                seekBar.progress = position.toInt()
            }
        )

        // Dragging pauses playback, each user move seeks, and letting go always resumes play, even
        // if the Pause button had paused it.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) audioPlayer?.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                audioPlayer?.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                audioPlayer?.play()
            }
        })

        btnPausePlay.setOnClickListener {
            // The button's label holds the play state: a tap while it reads "Pause" pauses; any
            // other label plays.
            if (btnPausePlay.text == "Pause") {
                audioPlayer?.pause()
                txtStatus.text = "Paused"
                btnPausePlay.text = "Play"
            } else {
                audioPlayer?.play()
                txtStatus.text = "Playing..."
                btnPausePlay.text = "Pause"
            }
        }

        // cancel() also fires the dismiss listener, which releases the player after it is stopped.
        btnStop.setOnClickListener {
            audioPlayer?.stop()
            txtStatus.text = "Stopped"
            btnPausePlay.text = "Play"
            alertDialog.cancel()
        }

        alertDialog.setOnDismissListener {
            audioPlayer?.release()
        }

        alertDialog.show()

    }


    /**
     * After the superclass teardown, the WebView loads a blank page, drops its history and child
     * views, and is then destroyed; it must not be used after destroy().
     */
    override fun onDestroy() {
        super.onDestroy()
        webViewEmail.loadUrl("about:blank") // Jika WebView menyala, matikan dulu
        webViewEmail.clearHistory()
        webViewEmail.removeAllViews()
        webViewEmail.destroy()
    }

}
