/*
 * Records microphone audio to an AAC .m4a file in the external cache and hands the file off for
 * upload to one thread. toggleRecording switches between starting, which first checks permission,
 * and stopping. While recording, the controls view replaces the FAB and a one-second timer updates
 * the text view. sendRecording stops the recorder after a delay, then validates the file and
 * retries before falling back to PendingAudioManager. Config.isSuperAdmin chooses the upload path,
 * and onUploadStarted and onUploadFinished are invoked around the send.
 */
package com.talderix.hijrahapp.providers.inbox.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.util.Helper
import java.io.File
import java.io.IOException

class AudioRecorder(
    private val context: Context,
    private val recordingControls: View,
    private val fabButton: View,
    private val timerTextView: TextView,
    private val threadId: String
) {

    companion object {
        /**
         * startRecording returns right after requesting permission. The result reaches the hosting
         * Activity, so recording only begins on a later toggleRecording call.
         */
        private const val AUDIO_PERMISSION_REQUEST_CODE = 123
        /**
         * Counts retries after the first failed check, so a file gets at most three checks, spaced
         * one second apart.
         */
        private const val MAX_RETRY = 2
    }

    private var recorder: MediaRecorder? = null
    /**
     * Drives toggleRecording. It becomes true only after start() succeeds and false on every
     * stopRecording.
     */
    private var isRecording = false
    private val handler = Handler(Looper.getMainLooper())
    private var seconds = 0
    /**
     * Kept after stopping, so cancelRecording and sendRecording can still reach the latest file.
     */
    private var fileName: String? = null
    /**
     * Counts failed validations for the current send. It is reset on success or after giving up.
     */
    private var retryCount = 0

    var onUploadFinished: (() -> Unit)? = null
    var onUploadStarted: (() -> Unit)? = null

    fun toggleRecording() {
        if (!isRecording) startRecording() else stopRecording()
    }

    private fun startRecording() {
        if (!checkAudioPermission()) {
            requestAudioPermission()
            return
        }

        val cacheDir = context.externalCacheDir
        if (cacheDir == null) {
            Log.e("AudioRecorder", "Cache directory is null")
            return
        }

        // The millisecond timestamp gives each recording its own file name.
        fileName = File(cacheDir, "${System.currentTimeMillis()}.m4a").absolutePath

        recorder = createMediaRecorder()
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        // MediaRecorder needs this order before prepare(): source, then output format, then
        // encoder and its parameters, then output file.
        recorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Records at 64 kbit/s AAC with a 48 kHz sample rate.
            setAudioEncodingBitRate(64000)
            setAudioSamplingRate(48000)
            setOutputFile(fileName)

            try {
                prepare()
                start()
                // State and UI change only after start() succeeds. On IOException the UI stays as
                // it was, and the recorder is let go as stopRecording does.
                isRecording = true
                recordingControls.visibility = View.VISIBLE
                fabButton.visibility = View.GONE
                startTimer()
            } catch (e: IOException) {
                e.printStackTrace()
                Log.e("AudioRecorder", "Failed to start recording: ${e.message}")
                release()
                recorder = null
            }
        }
    }

    private fun stopRecording() {
        // Also runs when nothing is recording, as from cancel or send. The recorder is then null,
        // so only the state, timer and UI are reset.
        try {
            recorder?.apply {
                // MediaRecorder.stop() throws a RuntimeException if no valid audio was captured.
                // The finally block still releases the recorder, resets state and restores the UI.
                stop()
            }
        } catch (e: RuntimeException) {
            Log.e("AudioRecorder", "Failed to stop recording: ${e.message}")
        } finally {
            recorder?.release()
            recorder = null
            isRecording = false
            // Clears every callback on the shared handler, not only the timer, and puts the text
            // back to 00:00.
            stopTimer()

            recordingControls.visibility = View.GONE
            fabButton.visibility = View.VISIBLE
        }
    }

    fun cancelRecording() {
        stopRecording()
        fileName?.let { File(it).delete() }
    }

    /**
     * Controls are hidden at once. The recorder stops 500 ms later, and the first validation runs
     * 500 ms after that, about one second after the call.
     */
    fun sendRecording() {
        onUploadStarted?.invoke()
        recordingControls.visibility = View.GONE
        fabButton.visibility = View.VISIBLE

        Handler(Looper.getMainLooper()).postDelayed({
            stopRecording()
            Handler(Looper.getMainLooper()).postDelayed({
                validateAndUpload()
            }, 500)
        }, 500)
    }

    private fun validateAndUpload() {
        // With no recording ever started, this returns without calling onUploadFinished.
        val path = fileName ?: return
        if (AudioValidator.isValidAudioFile(path)) {
            retryCount = 0
            enqueueAudio(path)
        } else if (retryCount < MAX_RETRY) {
            Toast.makeText(context, "Rekaman tidak valid. Mencoba ulang...", Toast.LENGTH_SHORT).show()
            Log.w("AudioRecorder", "File invalid, retrying... ($retryCount)")
            retryCount++
            Handler(Looper.getMainLooper()).postDelayed({ validateAndUpload() }, 1000)
        } else {
            Toast.makeText(context, "Rekaman gagal. Disimpan di kotak keluar.", Toast.LENGTH_LONG).show()
            Log.e("AudioRecorder", "Audio file invalid after $MAX_RETRY retries: $path")
            // A file that stays invalid is queued with its thread id rather than deleted.
            PendingAudioManager.enqueue(context, path, threadId)
            retryCount = 0
            onUploadFinished?.invoke()
        }
    }

    private fun enqueueAudio(filePath: String) {
        if (filePath.isNotEmpty()) {
            if (Config.isSuperAdmin) {
                // AudioUploader posts this callback to the main thread. Any status other than
                // exactly "success", including "fail", queues the file again.
                AudioUploader.uploadAudio(context, filePath, threadId) { status ->
                    onUploadFinished?.invoke()
                    if (status != "success") {
                        PendingAudioManager.enqueue(context, filePath, threadId)
                    } else {
                        Log.d("AudioRecorder", "Upload success: $filePath")
                    }
                }
            } else {
                // This path reports no status, and onUploadFinished fires as soon as sendAudio
                // returns.
                Helper.sendAudio(context, filePath, threadId)
                onUploadFinished?.invoke()
            }
        } else {
            Log.e("AudioRecorder", "No file to send")
            onUploadFinished?.invoke()
        }
    }

    private fun startTimer() {
        // The first tick comes one second after start. Each run reposts itself until stopTimer
        // clears the handler.
        handler.postDelayed(object : Runnable {
            override fun run() {
                seconds++
                timerTextView.text = formatTime(seconds)
                handler.postDelayed(this, 1000)
            }
        }, 1000)
    }

    private fun stopTimer() {
        handler.removeCallbacksAndMessages(null)
        seconds = 0
        timerTextView.text = "00:00"
    }

    /**
     * For example, 125 seconds gives m = 2 and s = 5, so "02:05". Minutes are not capped: 6000
     * seconds gives "100:00".
     */
    private fun formatTime(seconds: Int): String {
        val m = seconds / 60
        val s = seconds % 60
        return "%02d:%02d".format(m, s)
    }

    private fun checkAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    private fun requestAudioPermission() {
        if (context is Activity) {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                AUDIO_PERMISSION_REQUEST_CODE
            )
        } else {
            Log.e("AudioRecorder", "Context is not an Activity")
        }
    }

    private fun createMediaRecorder(): MediaRecorder {
        // On API 31 and up, MediaRecorder takes a Context. Earlier versions only offer the
        // no-argument constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            MediaRecorder(context) else
            MediaRecorder()
    }
}
