/*
 * Plays one dzikir's numbered audio clips in order, repeating each clip a set number of times
 * before moving on. togglePlay starts a position or stops the one already playing. prepareAndPlay
 * loads the clip, offering a download through AudioDownloader when the file is missing. Each
 * completion goes to handleCompletion, which replays the clip or calls playNext, and playNext
 * reads the next repeat count from ZikirUtil. After the last page finishes, isFinished blocks
 * every later togglePlay on this instance.
 */
package com.talderix.hijrahapp.providers.dzikir

import android.app.AlertDialog
import android.content.Context
import android.media.MediaPlayer
import com.talderix.hijrahapp.Config
import java.io.File

class AudioPlayerManager(
    private val context: Context,
    private val zikir: String,
    private val totalPages: Int,
    private val callback: AudioPlayerCallback
) {
    private var mediaPlayer: MediaPlayer? = null
    /**
     * -1 means nothing is selected. stopAudioFully resets it to -1.
     */
    private var currentPosition: Int = -1
    private var repeatCounter = 0
    private var maxRepeat = 1
    private var isFinished = false

    /**
     * Tapping the position that is playing stops it. Any other position, or the same one with no
     * player (for example while the download prompt is open), stops playback and starts over with
     * repeatCount plays.
     */
    fun togglePlay(position: Int, repeatCount: Int = 1) {
        if (isFinished) return
        if (currentPosition == position && mediaPlayer != null) {
            stopAudioFully()
            callback.onPlaybackStopped()
        } else {
            stopAudioFully()
            maxRepeat = repeatCount
            repeatCounter = 0
            currentPosition = position
            prepareAndPlay(position)
        }
    }

    private fun prepareAndPlay(position: Int) {
        // Clips are named by position with a .dat suffix, inside the folder AudioDownloader
        // extracts to.
        val audioFile = File(context.getExternalFilesDir(null), "data/HijrahApp/z$zikir/$position.dat")
        if (!audioFile.exists()) {
            // If the user agrees, the download callback calls prepareAndPlay again with the same
            // position. Choosing Batal reports a stop.
            AlertDialog.Builder(context)
                .setTitle("Download Audio")
                .setMessage("File audio belum tersedia. Apakah Anda ingin mengunduhnya sekarang?")
                .setPositiveButton("Ya") { _, _ ->
                    AudioDownloader(
                        context,
                        zikir,
                        onDownloaded = {
                            // setelah download + ekstrak selesai
                            prepareAndPlay(position)
                        }
                    ).download()
                }
                .setNegativeButton("Batal") { _, _ -> callback.onPlaybackStopped() }
                .show()
            return
        }
        callback.onTick(currentPosition)
        // player is kept in a local so it can be released if a step throws. mediaPlayer is set
        // only after apply completes, so a failed player is never stored.
        val player = MediaPlayer()
        try {
            mediaPlayer = player.apply {
                setDataSource(audioFile.absolutePath)
                prepare()
                setOnCompletionListener { handleCompletion() }
                start()
            }
        } catch (e: Exception) {
            player.release()
            callback.onPlaybackError(e)
        }
    }

    private fun handleCompletion() {
        // Example: with maxRepeat 3, the first two completions replay the clip and the third moves
        // to playNext.
        repeatCounter++
        if (repeatCounter < maxRepeat) {
            playAgain()
        } else {
            repeatCounter = 0
            playNext()
        }
    }

    private fun playAgain() {
        stopAudioInternal()
        prepareAndPlay(currentPosition)
    }

    private fun playNext() {
        val nextPosition = currentPosition + 1
        // Positions run up to totalPages inclusive.
        if (nextPosition <= totalPages) {
            repeatCounter = 0
            // The count list is indexed by currentPosition before the next line advances it. A
            // missing entry means one play.
            maxRepeat = ZikirUtil.applyMinimalCount(
                ZikirUtil.getDzikirFromDatabase(context, zikir),
                zikir,
                Config.isDzikirMinimal
            ).count.getOrNull(currentPosition) ?: 1
            currentPosition = nextPosition
            callback.onPlaybackNext(nextPosition)
            prepareAndPlay(nextPosition)
        } else {
            // isFinished is never cleared, so this instance stays finished.
            isFinished = true
            stopAudioFully()
            callback.onPlaybackStopped()
        }
    }

    fun stopAudioFully() {
        stopAudioInternal()
        currentPosition = -1
        repeatCounter = 0
    }

    private fun stopAudioInternal() {
        try {
            // Errors from stop or release are ignored, and finally always clears mediaPlayer so
            // the next play starts with a fresh player.
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (_: Exception) {
        } finally {
            mediaPlayer = null
        }
    }

    interface AudioPlayerCallback {
        fun onPlaybackError(e: Exception)
        fun onTick(audioPosition: Int)
        fun onPlaybackStopped()
        fun onPlaybackNext(nextPosition: Int)
    }
}
