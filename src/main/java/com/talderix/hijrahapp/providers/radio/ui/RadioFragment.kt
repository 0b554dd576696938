package com.talderix.hijrahapp.providers.radio.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.MusicService
import com.talderix.hijrahapp.providers.radio.player.RadioService

/**
 * One radio station: FRAGMENT_DATA holds the stream URL and, optionally, the station name. The
 * button starts the stream in RadioService, or pauses and resumes it.
 */
class RadioFragment : Fragment() {

    private var service: MusicService? = null
    private lateinit var url: String
    private lateinit var station: String
    private lateinit var playButton: Button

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
        url = data?.getOrNull(0) ?: ""
        station = data?.getOrNull(1) ?: url
        root.findViewById<TextView>(R.id.radio_title).text = station
        playButton = root.findViewById(R.id.radio_play)
        playButton.setOnClickListener {
            val current = service
            if (current != null && current.url == url) {
                current.togglePlayback()
            } else {
                val intent = Intent(requireContext(), RadioService::class.java)
                    .putExtra(MusicService.EXTRA_URL, url)
                    .putExtra(MusicService.EXTRA_TITLE, station)
                ContextCompat.startForegroundService(requireContext(), intent)
            }
            playButton.postDelayed({ updateButton() }, 500)
        }
        requireContext().bindService(Intent(requireContext(), RadioService::class.java), connection, Context.BIND_AUTO_CREATE)
        return root
    }

    private fun updateButton() {
        if (!isAdded) return
        val playing = service?.let { it.url == url && it.isPlaying } ?: false
        playButton.setText(if (playing) R.string.audio_pause else R.string.audio_play)
    }

    override fun onDestroyView() {
        requireContext().unbindService(connection)
        super.onDestroyView()
    }
}
