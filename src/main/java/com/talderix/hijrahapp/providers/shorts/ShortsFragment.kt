/*
 * Shows one short video page. The page index comes from the arguments and is checked against
 * Config's parallel video, date and title lists. The page then fills its captions, wires the
 * share, save and download buttons, and starts an embedded YouTube player. The player is stored
 * once it is ready, so onResume can reload the video after a pause. Player states toggle the
 * caption overlays and the pause flag, and ENDED reloads the same video so it loops. The text
 * after "~" in the title gives the start offset used by every load.
 */
package com.talderix.hijrahapp.providers.shorts

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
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

class ShortsFragment : Fragment() {
    /**
     * Page index read from the arguments; it stays null only when no arguments were set, and every
     * later use asserts it non-null.
     */
    private var position: Int? = null
    /**
     * True after the player reports PAUSED and false after PLAYING; onResume reloads only when it
     * is true.
     */
    private var isVidPause = false
    /**
     * Assigned in onReady. onResume reads it only once isVidPause is true, and that needs a PAUSED
     * event from a ready player.
     */
    private lateinit var youTubePlayer: YouTubePlayer

    /**
     * Created on the first save tap and reused by later taps.
     */
    private var mDbHelper: FavDbAdapter? = null
    lateinit var videoView: YouTubePlayerView
    /**
     * Cleaned title for this page; the text after its first "~" is parsed as the start time in
     * seconds.
     */
    private var title = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments, position stays null and onViewCreated finishes the activity.
            position = requireArguments().getInt(ARG_POSITION)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads instead of resuming, so playback restarts at the title's offset (or 0), not
        // where it paused. toFloat throws NumberFormatException if the text after "~" is not a
        // number.
        if (isVidPause) {
            val videoIds = Config.urlVideoShorts
            // Example: title "Intro~12.5" loads the video at 12.5 seconds; "Intro" with no "~"
            // starts at 0.
            if (title.contains("~")) {
                youTubePlayer.loadVideo(videoIds[position!!], title.substring(title.indexOf("~") + 1).toFloat())
            } else {
                youTubePlayer.loadVideo(videoIds[position!!], 0f)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_youtube_shorts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All three lists must hold an entry at position. If any is short, the whole activity
        // closes, not just this page, and the player is never initialized.
        if (position == null || Config.urlVideoShorts.isEmpty() || Config.urlVideoShorts.size <= position!! || Config.urlDateShorts.isEmpty() || Config.urlDateShorts.size <= position!! || Config.urlTitleShorts.isEmpty() || Config.urlTitleShorts.size <= position!!) {
            Toast.makeText(requireContext(), "Video tidak tersedia", Toast.LENGTH_SHORT).show()
            requireActivity().finish()
        } else {
            videoView = view.findViewById(R.id.youtube_player_view)
            val caption = view.findViewById<LinearLayout>(R.id.caption)
            val caption2 = view.findViewById<LinearLayout>(R.id.caption2)
            val share = view.findViewById<ImageView>(R.id.shareShorts)
            val save = view.findViewById<ImageView>(R.id.saveShorts)
            val download = view.findViewById<ImageView>(R.id.downloadShorts)
            val thumbImage = view.findViewById<LinearLayout>(R.id.thumbImage)
            val shortsDate = view.findViewById<TextView>(R.id.shortsDate)
            val dateShorts = view.findViewById<TextView>(R.id.shortsDateV)
            val shortsTitle = view.findViewById<TextView>(R.id.shortsTitle)
            val titleShorts = view.findViewById<TextView>(R.id.shortsTitleV)

            if (Config.ischatting) {
                download.visibility = VISIBLE
            } else {
                download.visibility = GONE
            }
            val videoIds = Config.urlVideoShorts

            val dateCreated = Config.urlDateShorts[position!!]
            // Elapsed times under a week are shown relative, with abbreviated units down to
            // seconds; older dates are shown as an absolute date.
            val timeAgo = DateUtils.getRelativeDateTimeString(context, dateCreated.time, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString()
            shortsDate.text = timeAgo
            dateShorts.text = timeAgo

            // The part after "~" holds the start position used when loading the video
            title = Config.urlTitleShorts[position!!].replace("#shorts", "").replace("#videopanduan", "").replace("#video", "").replace("&#8211;", "-").replace("&#8217;", "'").replace("&#8220;", "'").replace("&#8221;", "'")
            // Only the text before the first "~" is shown. Example: "Intro #shorts~30" becomes
            // "Intro ~30" after cleanup and displays as "Intro ".
            shortsTitle.text = title.split("~")[0].replace("~", "")
            titleShorts.text = title.split("~")[0].replace("~", "")

            share.setOnClickListener {
                // The link is built from this page's video ID, whatever the player is playing.
                val msg = "https://www.youtube.com/shorts/" + videoIds[position!!]
                val chooserTitle = getString(R.string.share_via)
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Bagikan Video")
                sharingIntent.putExtra(Intent.EXTRA_TEXT, msg)
                startActivity(Intent.createChooser(sharingIntent, chooserTitle))
            }
            save.setOnClickListener {
                // The helper is created once and opened again on every tap.
                if (mDbHelper == null) mDbHelper = FavDbAdapter(requireContext())
                mDbHelper!!.open()

                // A true result from checkEvent means the entry is not stored yet. The saved title
                // is the raw list entry plus " #video", including any "~offset", not the cleaned
                // title.
                if (mDbHelper!!.checkEvent(Config.urlTitleShorts[position!!] + " #video", Config.urlVideoShorts[position!!], "directyoutube")) {
                    mDbHelper!!.addFavorite(Config.urlTitleShorts[position!!] + " #video", Config.urlVideoShorts[position!!], "directyoutube")
                    Toast.makeText(context, requireContext().resources.getString(R.string.favorite_success), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, requireContext().resources.getString(R.string.favorite_duplicate), Toast.LENGTH_SHORT).show()
                }
            }

            download.setOnClickListener {
                Toast.makeText(context, "Download via pihak ketiga", Toast.LENGTH_SHORT).show()
                // Opens a web view on Config.ytdownloader with the video ID appended.
                HolderActivity.startWebViewActivity(requireContext(), Config.ytdownloader + Config.urlVideoShorts[position!!], true, false, null)
            }

            val fullScreenViewContainer = view.findViewById<FrameLayout>(R.id.full_screen_view_container)

            // controls(1) and fullscreen(1) show the player controls and its fullscreen button.
            val options = IFramePlayerOptions.Builder().controls(1).fullscreen(1).build()
            // The library requires automatic initialization to be off before the manual initialize
            // call with options below.
            videoView.enableAutomaticInitialization = false
            videoView.addFullscreenListener(object : FullscreenListener {
                // The player's fullscreen view is placed in this page's container, and the
                // exitFullscreen callback is not kept.
                override fun onEnterFullscreen(fullscreenView: View, exitFullscreen: () -> Unit) {
                    fullScreenViewContainer.addView(fullscreenView)
                }

                override fun onExitFullscreen() {
                    // Leaving fullscreen closes the whole hosting activity. activity!! throws if
                    // the fragment is detached at that moment.
                    activity!!.finish()
                }
            })
            // onReady is the only place youTubePlayer gets assigned, so every later reload depends
            // on this callback having run.
            videoView.initialize(object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    this@ShortsFragment.youTubePlayer = youTubePlayer
                    if (title.contains("~")) {
                        youTubePlayer.loadVideo(videoIds[position!!], title.substring(title.indexOf("~") + 1).toFloat())
                    } else {
                        youTubePlayer.loadVideo(videoIds[position!!], 0f)
                    }
                }

                // Only PLAYING, PAUSED and ENDED are acted on; buffering and the other states
                // leave the overlays as they are.
                override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
                    if (state == PlayerConstants.PlayerState.PLAYING) {
                        thumbImage.visibility = GONE
                        // INVISIBLE hides the captions but keeps their space in the layout.
                        caption.visibility = INVISIBLE
                        caption2.visibility = INVISIBLE
                        isVidPause = false
                    }

                    if (state == PlayerConstants.PlayerState.PAUSED) {
                        thumbImage.visibility = GONE
                        caption.visibility = VISIBLE
                        caption2.visibility = VISIBLE
                        isVidPause = true

                    }

                    // Loading the same video again on ENDED makes it loop from the title's offset.
                    if (state == PlayerConstants.PlayerState.ENDED) {
                        if (title.contains("~")) {
                            youTubePlayer.loadVideo(videoIds[position!!], title.substring(title.indexOf("~") + 1).toFloat())
                        } else {
                            youTubePlayer.loadVideo(videoIds[position!!], 0f)
                        }
                    }
                }
            }, options)

            // YouTubePlayerView observes this fragment's lifecycle, so it reacts to lifecycle
            // events, including releasing the player on destroy.
            lifecycle.addObserver(videoView)
        }
    }

    companion object {
        /**
         * Key under which newInstance stores the page index in the arguments.
         */
        private const val ARG_POSITION = "param1"

        // Creates a fragment for the video at the given position
        fun newInstance(position: Int?): ShortsFragment {
            val fragment = ShortsFragment()
            val args = Bundle()
            // position!! throws on null, so callers must pass a non-null index despite the
            // nullable parameter.
            args.putInt(ARG_POSITION, position!!)
            fragment.arguments = args
            return fragment
        }
    }
}
