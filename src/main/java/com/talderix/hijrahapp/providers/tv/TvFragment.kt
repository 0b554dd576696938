/*
 * Plays one video stream, taken from the fragment arguments, with an ExoPlayer instance, and
 * switches the host activity between an immersive full-screen mode and its normal bars, drawer and
 * navigation. onCreateView binds the views and reads the URL. onViewCreated then builds the
 * player, wires the play/pause button, the layarpenuh toggle, the touch handler and a state
 * listener, and finally enters full screen. The player exists from onViewCreated, or from onStart
 * after a stop, until onStop releases it and nulls the field. systemUIHidden records which mode is
 * active, and the toggle, the touch handler and onDestroyView branch on it.
 */
package com.talderix.hijrahapp.providers.tv

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.util.ThemeUtils
import com.talderix.hijrahapp.util.layout.CustomAppBarLayout
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

import kotlin.math.ceil

class TvFragment : Fragment() {

    private var player: SimpleExoPlayer? = null
    private var playerView: PlayerView? = null
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var playPauseButton: View
    /**
     * Set true only at the end of hideSystemUI and false only at the end of showSystemUI.
     */
    private  var systemUIHidden = false
    private lateinit var layarpenuh:TextView
    private lateinit var controller:LinearLayout
    private lateinit var videoUrl: String
    private lateinit var mAct: Activity
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mAct = requireActivity()
        val root = inflater.inflate(R.layout.fragment_tv, container, false)
        playerView = root.findViewById(R.id.player_view)
        loadingIndicator = root.findViewById(R.id.progressBar)
        playPauseButton = root.findViewById(R.id.btn_play_pause)
        layarpenuh = root.findViewById(R.id.layarpenuh)
        controller = root.findViewById(R.id.controller)
        // Only the first element of the array is used; a missing bundle, missing array or empty
        // array all give an empty URL, which is still passed to MediaItem.fromUri.
        val data = arguments?.getStringArray(MainActivity.FRAGMENT_DATA)
        videoUrl = data?.getOrNull(0) ?: ""
        return root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializePlayer()
        playPauseButton.setOnClickListener {
            togglePlayback()
        }
        // Each click flips the mode: in full screen it restores the system UI, otherwise it hides
        // it and also hides the controller bar.
        layarpenuh.setOnClickListener {
            layarpenuh.text = "layar penuh"
            if (systemUIHidden)
                    showSystemUI()
            else {
                hideSystemUI()
                controller.visibility = View.GONE
            }
        }
        // A touch in full screen brings the controller back; returning false leaves the event
        // unconsumed, so PlayerView still receives it.
        playerView?.setOnTouchListener { _, event ->
            if(event.action == MotionEvent.ACTION_DOWN && systemUIHidden){
                controller.visibility = View.VISIBLE
                layarpenuh.text = "keluar layar penuh"
            }
            false
        }
        // The spinner shows while idle or buffering. The icon follows playWhenReady rather than
        // isPlaying, so buffering with playWhenReady true still shows pause.
        player?.addListener(object : Player.Listener {
            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                when (playbackState) {
                    Player.STATE_BUFFERING, Player.STATE_IDLE -> loadingIndicator.visibility = View.VISIBLE
                    else -> loadingIndicator.visibility = View.GONE
                }
                if (playWhenReady) {
                    playPauseButton.setBackgroundResource(R.drawable.exomedia_ic_pause_white)
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.exomedia_ic_play_arrow_white)
                }
            }
        })
        // The screen opens in full screen with the controller hidden, whatever mode was active
        // before.
        hideSystemUI()
        controller.visibility = View.GONE
        layarpenuh.text = "keluar layar penuh"
    }
    private fun initializePlayer() {
        // Each call builds a fresh player and starts playback at once. The button is set to pause
        // directly because the state listener is only added after this method returns in
        // onViewCreated.
        player = SimpleExoPlayer.Builder(requireContext()).build()
        playerView?.player = player
        // Set up media source
        val mediaItem = MediaItem.fromUri(videoUrl)
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.play()
        playPauseButton.setBackgroundResource(R.drawable.exomedia_ic_pause_white)
    }
    private fun togglePlayback() {
        // While buffering, isPlaying is false even if playback was requested, so a tap then calls
        // play() rather than pause().
        if (player?.isPlaying == true) {
            player?.pause()
            playPauseButton.setBackgroundResource(R.drawable.exomedia_ic_play_arrow_white)
        } else {
            player?.play()
            playPauseButton.setBackgroundResource(R.drawable.exomedia_ic_pause_white)
        }
    }
    private fun showError(message: String) {
        loadingIndicator.visibility = View.GONE
    }
    override fun onStart() {
        super.onStart()
        // The player is released in onStop; coming back from the background builds it again as on opening.
        if (player == null) onViewCreated(requireView(), null)
    }
    override fun onStop() {
        super.onStop()
        releasePlayer()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving the screen in full screen gives the host back its bars, flags and drawer.
        if (systemUIHidden) showSystemUI()
    }
    private fun releasePlayer() {
        // Nulling the field lets onStart detect the stop and rebuild. A second call does nothing,
        // because player is already null.
        player?.release()
        player = null
    }
    @Suppress("deprecation")
    private fun hideSystemUI() {
        if(mAct is MainActivity){
            val mainActivity = mAct as MainActivity
            // On the drawer layout, the drawer stops fitting system windows and drawer_child
            // margins are zeroed, so content reaches under the bars. On the tablet layout, the
            // side nav_view is hidden instead.
            if(!mainActivity.useTabletMenu()) {
                mainActivity.drawer?.setFitsSystemWindows(false)
                val drawerChild:RelativeLayout = mAct.findViewById(R.id.drawer_child)
                val lp: DrawerLayout.LayoutParams = drawerChild.layoutParams as DrawerLayout.LayoutParams
                lp.setMargins(0, 0, 0, 0)
                drawerChild.layoutParams = lp
            }else {
                mainActivity.findViewById<View>(R.id.nav_view).visibility = View.GONE
            }
        }
        // Hide the system UI (status bar and navigation bar)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val decorView = activity?.window?.decorView
        // The layout flags lay content out as if the bars were gone and keep it stable when a
        // swipe from an edge briefly reveals them.
        val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        decorView?.systemUiVisibility = uiOptions
        // The cast throws if the host is not an AppCompatActivity.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.hide()
        systemUIHidden = true
    }
    @Suppress("deprecation")
    private fun showSystemUI() {
        // A NullPointerException is only logged; if it occurs before the last step, systemUIHidden
        // stays true.
        try {
            if (mAct is MainActivity) {
                val mainActivity = mAct as MainActivity
                if(!mainActivity.useTabletMenu()) {
                    mainActivity.drawer?.setFitsSystemWindows(true)
                }else {
                    mAct.findViewById<View>(R.id.nav_view).visibility = View.VISIBLE
                    mAct.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    val appBarLayout: CustomAppBarLayout = mainActivity.mToolbar.parent as CustomAppBarLayout
                    val scale = resources.displayMetrics.density
                    // Converts 25dp to pixels and rounds up; for example, density 2.75 gives
                    // 68.75, which becomes 69 px.
                    val topPadding = ceil((25 * scale).toDouble()).toInt()
                    appBarLayout.setPadding(0, topPadding, 0, 0)
                }
            }
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val decorView = activity?.window?.decorView
            // Replacing the flags with only LAYOUT_STABLE clears the immersive and fullscreen
            // ones. The light status bar flag is then added back when the light toolbar theme is
            // active.
            val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView?.systemUiVisibility = uiOptions
            if (ThemeUtils.lightToolbarThemeActive(mAct) && decorView != null) {
                decorView.systemUiVisibility =
                    decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            val actionBar = (activity as AppCompatActivity).supportActionBar
            actionBar?.show()
            systemUIHidden = false
        }catch (e:NullPointerException){
            Log.e("INFO",e.toString())
        }
    }
    /**
     * Only delegates to the superclass; the layout is not changed on rotation here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

}
