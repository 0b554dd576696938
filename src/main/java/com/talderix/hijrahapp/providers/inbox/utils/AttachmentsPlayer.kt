/*
 * Streams the audio at one URL through ExoPlayer and reports back through two optional callbacks,
 * one when the player is ready and one for progress. The constructor builds and prepares the
 * player, and playback starts on its own. Each STATE_READY starts a main-looper Handler loop that
 * reports duration and position every second. release() clears that loop and drops the player.
 * After release, the getters return 0 and the control methods do nothing.
 */
package com.talderix.hijrahapp.providers.inbox.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

class AttachmentsPlayer(
    private val context: Context,
    private val url: String,
    private val onReady: (() -> Unit)? = null,
    private val onProgressUpdate: ((Long, Long) -> Unit)? = null
) {
    /**
     * Set in init and nulled by release(). Every public method uses a safe call, so each one
     * becomes a no-op after release.
     */
    private var player: ExoPlayer? = null
    /**
     * Bound to the main looper, so onProgressUpdate runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        initializePlayer()
    }

    /** Setup ExoPlayer */
    private fun initializePlayer() {
        player = ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.parse(url)))
            prepare()
            // Playback begins as soon as preparation finishes, with no play() call needed.
            playWhenReady = true

            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_BUFFERING -> println("Buffering audio...")
                        Player.STATE_READY -> {
                            onReady?.invoke()
                            startProgressUpdates()
                        }
                        Player.STATE_ENDED -> println("Playback ended")
                        Player.STATE_IDLE -> println("Player is idle")
                    }
                }
            })
        }
    }

    /** Get duration in ms */
    fun getDuration(): Long = player?.duration ?: 0L

    /** Get current position in ms */
    fun getCurrentPosition(): Long = player?.currentPosition ?: 0L

    /** Seek to position in ms */
    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    /** Play */
    fun play() {
        player?.playWhenReady = true
    }

    /** Pause */
    fun pause() {
        player?.playWhenReady = false
    }

    /** Stop playback completely */
    fun stop() {
        player?.stop()
    }

    /** Release player */
    fun release() {
        player?.release()
        // Removing all callbacks stops the progress loop, which would otherwise repost itself
        // indefinitely.
        handler.removeCallbacksAndMessages(null)
        player = null
    }

    /** Poll playback progress every second */
    private fun startProgressUpdates() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                player?.let {
                    onProgressUpdate?.invoke(it.duration, it.currentPosition)
                }
                // Reposts itself, so ticks keep coming every 1000 ms after the first. The first
                // tick comes one second after STATE_READY.
                handler.postDelayed(this, 1000)
            }
        }, 1000)
    }
}
