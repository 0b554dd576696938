/*
 * Shows one radio station with a play button and a sound-level bar. The view binds to RadioService
 * when it is created and unbinds when it is destroyed, and that binding fills service, which both
 * the click handler and updateButton read. A tap toggles the bound player when it already holds
 * this station's URL, and otherwise starts the service in the foreground with the URL and title.
 * Once this station is seen playing, a Visualizer on the player's audio session drives the bar.
 */
package com.talderix.hijrahapp.providers.radio.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.audiofx.Visualizer
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.MusicService
import com.talderix.hijrahapp.inherit.PermissionsFragment
import com.talderix.hijrahapp.providers.radio.player.RadioService
import kotlin.math.abs

/**
 * One radio station: FRAGMENT_DATA holds the stream URL and, optionally, the station name. The
 * button starts the stream in RadioService, or pauses and resumes it. While the "visualizer" setting is on (a user
 * who declines RECORD_AUDIO turns it off in HolderActivity), a bar shows the sound level of the playing station.
 */
class RadioFragment : Fragment(), PermissionsFragment {

    private var service: MusicService? = null
    private lateinit var url: String
    private lateinit var station: String
    private lateinit var playButton: Button
    private lateinit var level: ProgressBar
    private var visualizer: Visualizer? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as MusicService.LocalBinder).service
            updateButton()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_radio, container, false)
        val data = arguments?.getStringArray(MainActivity.FRAGMENT_DATA)
        // A missing argument array leaves url empty, and a missing name falls back to the URL, so
        // the title shows the URL when no name is given.
        url = data?.getOrNull(0) ?: ""
        station = data?.getOrNull(1) ?: url
        root.findViewById<TextView>(R.id.radio_title).text = station
        playButton = root.findViewById(R.id.radio_play)
        level = root.findViewById(R.id.radio_level)
        playButton.setOnClickListener {
            val current = service
            // Only a bound player that already holds this exact URL is toggled; any other state,
            // including another station playing, sends a start intent carrying this station.
            if (current != null && current.url == url) {
                current.togglePlayback()
            } else {
                val intent = Intent(requireContext(), RadioService::class.java)
                    .putExtra(MusicService.EXTRA_URL, url)
                    .putExtra(MusicService.EXTRA_TITLE, station)
                ContextCompat.startForegroundService(requireContext(), intent)
            }
            // The service sends no callback here, so the label is read again 500 ms after the tap.
            playButton.postDelayed({ updateButton() }, 500)
        }
        requireContext().bindService(Intent(requireContext(), RadioService::class.java), connection, Context.BIND_AUTO_CREATE)
        return root
    }

    private fun updateButton() {
        // Guards both the delayed call and the connection callback, which can arrive after the
        // fragment is detached.
        if (!isAdded) return
        val playing = service?.let { it.url == url && it.isPlaying } ?: false
        playButton.setText(if (playing) R.string.audio_pause else R.string.audio_play)
        if (playing) startVisualizer()
    }

    /**
     * The permission is asked for only while the setting is on; with it off the list is empty.
     */
    override fun requiredPermissions(): Array<String> =
        if (visualizerOn()) arrayOf(Manifest.permission.RECORD_AUDIO) else arrayOf()

    private fun visualizerOn() = PreferenceManager.getDefaultSharedPreferences(App.app).getBoolean("visualizer", true)

    private fun startVisualizer() {
        val session = service?.audioSessionId ?: return
        // Creates at most one Visualizer per view, and none without the setting or the granted
        // permission.
        if (visualizer != null || !visualizerOn() ||
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        // Captures waveform only, at half the fastest rate the device allows.
        visualizer = Visualizer(session).apply {
            setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                // Masking turns the signed byte -1 into 255, which gives a level of 127; silence,
                // all 128, gives 0.
                override fun onWaveFormDataCapture(v: Visualizer?, wave: ByteArray, rate: Int) {
                    // 8-bit unsigned samples around 128: the level is the widest swing.
                    level.progress = wave.maxOf { abs((it.toInt() and 0xff) - 128) }
                }

                override fun onFftDataCapture(v: Visualizer?, fft: ByteArray?, rate: Int) {}
            }, Visualizer.getMaxCaptureRate() / 2, true, false)
            enabled = true
        }
        level.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        // The Visualizer is released and cleared before unbinding, so a later view starts with no
        // Visualizer and can create a fresh one.
        visualizer?.release()
        visualizer = null
        requireContext().unbindService(connection)
        super.onDestroyView()
    }
}
