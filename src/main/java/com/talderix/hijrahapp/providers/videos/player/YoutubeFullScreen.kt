/*
 * Plays one YouTube video full screen from intent extras (id, date, title, start offset), with
 * caption panels offering share, favourite and an optional download link. onCreate reads the
 * extras, fills both title and both date labels, wires the buttons, then initializes the player
 * view by hand with explicit options. Once the player is ready it loads the video at the start
 * offset, and state changes hide the captions while playing and show them on pause. Pressing back
 * or leaving the player's fullscreen mode finishes the activity, and orientation changes hide or
 * show the system bars.
 */
package com.talderix.hijrahapp.providers.videos.player

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import java.util.Date

class YoutubeFullScreen : AppCompatActivity() {
    private var mVideoId: String? = null
    private var date: Date? = null
    /**
     * Overwritten in onCreate by the "title" extra, so it is null when that extra is absent.
     */
    private var title: String? = ""
    /**
     * Start offset in seconds handed to loadVideo; getFloatExtra falls back to 0f, so it is
     * non-null once onCreate has run.
     */
    private var extraTime: Float? = null
    /**
     * Set to true on PAUSED and false on PLAYING in onStateChange.
     */
    private var isVidPause: Boolean = false
    private var youTubePlayer: YouTubePlayer? = null
    private var mDbHelper: FavDbAdapter? = null
    /**
     * Enabled from construction, so every back press finishes the activity instead of running the
     * default back handling.
     */
    private val onBackPressedCallback: OnBackPressedCallback = object: OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finish()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_youtube)
        val caption: LinearLayout = findViewById(R.id.caption)
        val caption2: LinearLayout = findViewById(R.id.caption2)
        val shareShorts: ImageView = findViewById(R.id.shareShorts)
        val saveShorts: ImageView = findViewById(R.id.saveShorts)
        val downloadShorts: ImageView = findViewById(R.id.downloadShorts)
        val thumb: LinearLayout = findViewById(R.id.thumbImage)
        val shortsDate: TextView = findViewById(R.id.shortsDate)
        val dateShorts: TextView = findViewById(R.id.shortsDateV)
        val shortsTitle: TextView = findViewById(R.id.shortsTitle)
        val titleShorts: TextView = findViewById(R.id.shortsTitleV)
        // The download button is shown only while Config.ischatting is true.
        if (Config.ischatting) {
            downloadShorts.visibility = View.VISIBLE
        }
        else {
            downloadShorts.visibility = View.GONE
        }
        onBackPressedDispatcher.addCallback(onBackPressedCallback)
        mVideoId = intent.getStringExtra("video_id")
        date = intent.getSerializableExtra("date") as Date?
        title = intent.getStringExtra("title")
        // Strips the tags from the displayed and saved title; for example "Kajian #shorts" becomes
        // "Kajian " and keeps the trailing space.
        title = title?.replace("#shorts", "")?.replace("#video", "")
        // A missing extra gives 0f, so playback starts from the beginning.
        extraTime = intent.getFloatExtra("extra_time_start", 0f)
        titleShorts.text = title
        shortsTitle.text = title
        // No date given leaves both date labels empty
        val timeRelative = date?.let {
            // Times less than a week old read as relative text such as "5 mins ago". Older dates
            // switch to an absolute date, with month and weekday names abbreviated.
            DateUtils.getRelativeDateTimeString(this, it.time, DateUtils.SECOND_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString()
        }
        dateShorts.text = timeRelative
        shortsDate.text = timeRelative
        shareShorts.setOnClickListener {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.setType("text/plain")
            val shareBody = "https://www.youtube.com/shorts/$mVideoId"
            val shareSubject = "Bagikan Video"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)))
        }
        saveShorts.setOnClickListener {
            // Created on the first tap and reused for later ones.
            if (mDbHelper == null) mDbHelper = FavDbAdapter(this)
            // Opened again on every tap before the lookup.
            mDbHelper?.open()
            // A true result from checkEvent is taken to mean the entry is not saved yet. The title
            // is stored with " #video" appended and the type "directyoutube". A null id is stored
            // as an empty string.
            if (mDbHelper?.checkEvent(
                    "$title #video", mVideoId ?: "", "directyoutube") == true) {
                mDbHelper?.addFavorite("$title #video", mVideoId ?: "", "directyoutube")
                Toast.makeText(this, resources.getString(R.string.favorite_success),
                    Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, resources.getString(R.string.favorite_duplicate),
                    Toast.LENGTH_SHORT).show()
            }
        }
        downloadShorts.setOnClickListener {
            Toast.makeText(this, "Download via pihak ketiga",
                Toast.LENGTH_SHORT).show()
            // Opens the web view with the video id appended directly to Config.ytdownloader.
            HolderActivity.startWebViewActivity(
                this, Config.ytdownloader+mVideoId, true,
                hideNavigation = false, withData = null)
        }
        val youtubePlayerView: YouTubePlayerView = findViewById(R.id.youtube_player_view)
        val fullScreenViewContainer: FrameLayout = findViewById(R.id.full_screen_view_container)
        // controls(1) shows the player's own controls, and fullscreen(1) adds its fullscreen
        // button, which drives the listener below.
        val options: IFramePlayerOptions =
            IFramePlayerOptions.Builder()
                .controls(1)
                .fullscreen(1)
                .build()
        // Must be false before initialize is called with custom options; otherwise the view
        // initializes itself with default options.
        youtubePlayerView.enableAutomaticInitialization = false
        youtubePlayerView.addFullscreenListener(object : FullscreenListener {
            override fun onEnterFullscreen(
                fullscreenView: View,
                exitFullscreen: () -> Unit
            ) {
                // The library hands over its fullscreen view, and it is placed in the container
                // laid out for it.
                fullScreenViewContainer.addView(fullscreenView)
            }

            override fun onExitFullscreen() {
                // Leaving fullscreen closes the screen rather than returning to an inline player.
                finish()
            }
        })
        youtubePlayerView.initialize(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                this@YoutubeFullScreen.youTubePlayer = youTubePlayer
                // Requires the "video_id" extra; extraTime is already set, because onCreate
                // assigns it before initialize.
                youTubePlayer.loadVideo(mVideoId!!, extraTime!!)
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer,
                                       state: PlayerConstants.PlayerState) {
                // PLAYING hides the thumbnail. INVISIBLE keeps the caption panels' layout space
                // while hiding them.
                if (state == PlayerConstants.PlayerState.PLAYING) {
                    thumb.visibility = View.GONE
                    caption.visibility = View.INVISIBLE
                    caption2.visibility = View.INVISIBLE
                    isVidPause = false
                }
                // PAUSED brings the captions back. Other states, such as buffering or ended, leave
                // visibility as it was.
                if (state == PlayerConstants.PlayerState.PAUSED) {
                    thumb.visibility = View.GONE
                    caption.visibility = View.VISIBLE
                    caption2.visibility = View.VISIBLE
                    isVidPause = true
                }
            }

        }, options)
        // Ties the player view to the activity lifecycle, so the library can pause and release the
        // player along with the activity.
        lifecycle.addObserver(youtubePlayerView)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val view = findViewById<FrameLayout>(R.id.full_screen_view_container)
        // In landscape the window draws behind the system bars and hides them, and a swipe shows
        // them temporarily.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, view)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait shows the bars again with the same swipe behaviour.
            val controller = WindowInsetsControllerCompat(window, view)
            controller.show(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}
