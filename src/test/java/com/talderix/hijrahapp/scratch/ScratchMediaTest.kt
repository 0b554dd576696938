package com.talderix.hijrahapp.scratch

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ScratchMediaTest {
    @Test
    fun probe() {
        StandInServer.start()
        for (url in listOf("https://content.example/stream/radio-sunnah", "https://content.example/stream/hijrah-tv")) {
            val p = ExoPlayer.Builder(App.app).build()
            p.setAudioAttributes(com.google.android.exoplayer2.audio.AudioAttributes.Builder().setUsage(com.google.android.exoplayer2.C.USAGE_MEDIA).setContentType(com.google.android.exoplayer2.C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            p.setHandleAudioBecomingNoisy(true)
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(s: Int) { println("PROBE $url state $s") }
                override fun onPlayerError(e: PlaybackException) { println("PROBE $url error $e ${e.cause}"); e.printStackTrace() }
            })
            p.setMediaItem(MediaItem.fromUri(url)); p.prepare(); p.play()
            for (i in 0 until 60) { Thread.sleep(50); AppDriver.idleFor(100)
                if (i % 10 == 0) println("PROBE $url i=$i state=${p.playbackState} playing=${p.isPlaying} pos=${p.currentPosition} dur=${p.duration} tracks=${p.currentTracks.groups.map { it.type.toString() + ":" + it.isSupported }} session=${p.audioSessionId}") }
            try { val v = android.media.audiofx.Visualizer(p.audioSessionId); v.captureSize = android.media.audiofx.Visualizer.getCaptureSizeRange()[0]; v.enabled = true; println("PROBE visualizer ok ${v.enabled}") } catch (e: Throwable) { println("PROBE visualizer $e") }
            p.release()
        }
    }
}
