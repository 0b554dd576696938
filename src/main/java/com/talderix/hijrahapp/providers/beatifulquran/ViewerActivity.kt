/*
 * Shows the Quran in a right-to-left ViewPager paged by sura, page, juz or hizb, and runs three
 * features on top of it: murattal audio played aya by aya, an optional spoken translation between
 * ayas, and a listening mode that checks recited Arabic against the text. The paging mode and the
 * target sura and aya are kept in companion fields that ViewerAdapter, showPage and
 * findTransformedPosition all read, so showPage must set them before the pager is refreshed.
 * Playback is chained through MediaPlayer completion. playAudio plays one aya file, and its
 * listener then either repeats that aya, speaks the translation and resumes in playAfterSpeak, or
 * moves on through playNextSura, playAudioBismillah and checkFileAndPlay, which downloads and
 * unzips a missing sura before calling playAudio again. Speech recognition runs through this
 * activity's RecognitionListener callbacks: onPartialResults moves the expected aya forward and
 * onError restarts listening.
 */
package com.talderix.hijrahapp.providers.beatifulquran

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.Html
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.beatifulquran.model.MetaData
import com.talderix.hijrahapp.providers.beatifulquran.model.Paging
import com.talderix.hijrahapp.providers.beatifulquran.util.Unzip
import com.talderix.hijrahapp.util.Helper
import com.talderix.hijrahapp.util.ThemeUtils
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Objects

class ViewerActivity : BaseActivity(), RecognitionListener {
    /**
     * TTS engine, created in onCreate and shut down only in onDestroy; its language and progress
     * listener are set inside the asynchronous init callback.
     */
    private var mTts: TextToSpeech? = null
    /**
     * These hold the context, sura and aya of the aya whose translation is being spoken. The
     * completion listener sets them before speak, and the TTS onDone callback passes them to
     * playAfterSpeak.
     */
    @JvmField
    var ttsContext: Context? = null
    var ttsSura = 0
    var ttsAya = 0

    private lateinit var prefs: SharedPreferences
    /**
     * This Handler is built while the activity is constructed on the main thread, so clearScreenOn
     * runs on the main looper, where window flags may be changed.
     */
    private val mHandler = Handler()
    /**
     * Posted from onUserInteraction; clearing the flag lets the screen time out normally again.
     */
    private val clearScreenOn = object : Runnable {
        override fun run() {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private val LOG_TAG = "VoiceRecognitionActivity"

    /**
     * The sura and aya the recognizer expects next, kept as strings because cariAyat takes them
     * that way; onPartialResults increments noayah after each match.
     */
    private var nosurah = "1"
    private var noayah = "1"

    /**
     * The row count the visible fragment reports after playAudio highlights an aya; the advance
     * logic compares aya + 2 against it.
     */
    private var listViewCount = 0

    /**
     * Number of passes made beyond the end of the repeat range. playAudio compares it with the
     * "ulangayatall" preference and sets it back to 0 only when it stops playback there.
     */
    private var ulangall = 0

    /**
     * Built by setRecogniserIntent and reused for every restart in onError.
     */
    private var recognizerIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(Config.appContext)
        // The "tema" preference defaults to "3". "0" also turns on MODEMALAM, "2" and "3" map
        // straight through, and any other value falls back to theme 1.
        val tema = Objects.requireNonNull(prefs.getString("tema", "3"))
        Config.MODEMALAM = false
        when (tema) {
            "0" -> {
                Config.MODEMALAM = true
                Config.TEMA = 0
            }

            "2" -> Config.TEMA = 2
            "3" -> Config.TEMA = 3
            else -> Config.TEMA = 1
        }

        // The theme is applied before setContentView inflates the layout, so the views pick it up.
        ThemeUtils.setTheme(this)
        setContentView(R.layout.pager)
        // Initialisation is asynchronous, so setLanguage and the progress listener can only be set
        // once the status arrives.
        mTts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val result = mTts!!.setLanguage(Locale("id", "ID"))
                // A missing or unsupported Indonesian voice is only logged; speak is still called
                // later.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.i("TextToSpeech", "Language Not Supported")
                }
                mTts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String) {
                        Log.i("TextToSpeech", "On Start")
                    }

                    override fun onDone(utteranceId: String) {
                        Log.i("TextToSpeech", "On Done")
                        // onDone arrives on a TTS worker thread, so playback resumes on the UI
                        // thread, where the pager and MediaPlayer are touched.
                        runOnUiThread { playAfterSpeak(ttsContext!!, ttsSura, ttsAya) }
                    }

                    override fun onError(utteranceId: String) {
                        Log.i("TextToSpeech", "On Error")
                    }
                })
            } else {
                Log.i("TextToSpeech", "Initialization Failed")
            }
        }
        // Creates a recognizer at once; startSpeechRecognizer replaces it with a fresh one before
        // each listening session.
        resetSpeechRecognizer()

        // mAdapterV and mPager are companion fields, so the static helpers below can reach them;
        // the adapter reads its paging state from mPaging.
        mAdapterV = ViewerAdapter(supportFragmentManager)
        mPager = findViewById(R.id.pager)
        mPager!!.setAdapter(mAdapterV)

        // Pads the pager by the system bar insets so the top and bottom content stays clear of the
        // status and navigation bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pager)) { view, windowInsets ->
            val barInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, barInsets.top, 0, barInsets.bottom)
            windowInsets
        }

        // Saved state takes priority over the launch intent. The intent defaults open sura paging
        // at sura 1, aya 1.
        if (savedInstanceState != null) {
            mPaging = savedInstanceState.getInt("PAGING")
            mSura = savedInstanceState.getInt("SURA")
            mAya = savedInstanceState.getInt("AYA")
        } else {
            mPaging = intent.getIntExtra("PAGING", Paging.SURA)
            mSura = intent.getIntExtra("SURA", 1)
            mAya = intent.getIntExtra("AYA", 1)
        }
        showPage(mPaging, mSura, mAya)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // The screen stays on while the viewer is in front; only the timer posted by
        // onUserInteraction clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Re-shows the fragment's own current position, so the rebuilt adapter lands on the aya
        // the reader had reached rather than the one from launch.
        val f: QuranFragment? = currentFragment
        if (f != null && f.isVisible) {
            val position: MetaData.Mark = f.currentPosition
            showPage(mPaging, position.sura, position.aya)
        }
    }

    override fun onPause() {
        super.onPause()
        // Audio stops whenever the activity leaves the foreground; playback does not continue
        // through a pause.
        killMediaPlayer()
        Log.i(LOG_TAG, "pause")
        super.onPause()
        if (speech != null) {
            // quranAi is cleared together with the recognizer. The companion speech field keeps
            // pointing at the destroyed object until resetSpeechRecognizer replaces it.
            Config.quranAi = false
            speech!!.destroy()
        }
    }


    override fun onStop() {
        super.onStop()
        Log.i(LOG_TAG, "stop")
        super.onStop()
        if (speech != null) {
            Config.quranAi = false
            speech!!.destroy()
        }
    }

    override fun onDestroy() {
        // TTS is released only here, so it stays alive through pause and stop.
        mTts?.shutdown()
        super.onDestroy()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Restarts the countdown on every touch. With SCREEN_TIMEOUT at 3600 seconds, the
        // keep-screen-on flag is cleared 3,600,000 ms after the last interaction.
        mHandler.removeCallbacks(clearScreenOn)
        mHandler.postDelayed(clearScreenOn, (SCREEN_TIMEOUT * 1000).toLong())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val f: QuranFragment? = currentFragment
        // Stores the fragment's reading position rather than mSura/mAya, so scrolling within a
        // page survives recreation; nothing is written when there is no visible fragment.
        if (f != null && f.isVisible) {
            val position: MetaData.Mark = f.currentPosition
            outState.putInt("PAGING", mPaging)
            outState.putInt("SURA", position.sura)
            outState.putInt("AYA", position.aya)
        }
    }

    /**
     * Pager adapter whose positions run right to left. Every position goes through
     * transformPosition before it is mapped to a sura, page, juz or hizb.
     */
    inner class ViewerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Maps a pager position to the first sura and aya of its unit. In sura mode with 114
         * suras, page 0 gives p = 113 and Mark(114, 1), while page 113 gives Mark(1, 1). The other
         * modes ask metaData for the start of unit p + 1, and an unknown mode yields null.
         */
        fun getStartMark(page: Int): MetaData.Mark? {
            val p = transformPosition(page)
            return when (mPaging) {
                Paging.SURA -> MetaData.Mark(p + 1, 1)
                Paging.PAGE -> App.app.metaData.getMarkStart(Paging.PAGE, p + 1)
                Paging.JUZ -> App.app.metaData.getMarkStart(Paging.JUZ, p + 1)
                Paging.HIZB -> App.app.metaData.getMarkStart(Paging.HIZB, p + 1)
                else -> null
            }
        }

        override fun getItem(position: Int): Fragment {
            val f: Fragment = QuranFragment()
            val args = Bundle()

            val startMark = getStartMark(position)

            // A null mark returns a fragment with no arguments instead of throwing.
            if (startMark == null) {
                Log.e("ViewerAdapter", "getStartMark returned null for position: $position")
                // Return a simple fragment to prevent crash
                return QuranFragment()
            }

            // Only the page that holds the requested aya starts at that aya; every other page
            // begins at the first aya of its unit.
            if (position == findTransformedPosition(mSura, mAya)) {
                startMark.sura = mSura
                startMark.aya = mAya
            }

            args.putInt("PAGING", mPaging)
            args.putInt("SURA", startMark.sura)
            args.putInt("AYA", startMark.aya)
            f.arguments = args

            return f
        }

        /**
         * The else branch covers HIZB and any other value.
         */
        override fun getCount(): Int {
            return when (mPaging) {
                Paging.SURA -> App.app.metaData.suraCount
                Paging.PAGE -> App.app.metaData.getMarkCount(Paging.PAGE)
                Paging.JUZ -> App.app.metaData.getMarkCount(Paging.JUZ)
                else -> App.app.metaData.getMarkCount(Paging.HIZB)
            }
        }

        /**
         * Titles use the same reversed index. Hizb positions count quarters: index 5 gives 5 / 4 +
         * 1 = 2 with quarter 5 % 4 = 1, so "Hizb 2¼", and index 4 gives "Hizb 2" with an empty
         * suffix. Positions at or past count get an empty title.
         */
        override fun getPageTitle(position: Int): CharSequence {
            if (position < count) {
                val index = transformPosition(position)
                if (mPaging == Paging.SURA) {
                    val sura = index + 1
                    return "$sura. " + App.getSuraName(sura)
                } else if (mPaging == Paging.PAGE) {
                    return "Hal " + (index + 1)
                } else if (mPaging == Paging.JUZ) {
                    return "Juz " + (index + 1)
                } else if (mPaging == Paging.HIZB) {
                    val HIZB_QUARTER = arrayOf("", "¼", "½", "¾")
                    return "Hizb " + (index / 4 + 1) + HIZB_QUARTER[index % 4]
                }
            }
            return ""
        }
    }

    /**
     * The shared paging state is updated first because getCount, getItem and
     * findTransformedPosition all read it. notifyDataSetChanged then lets the pager recount before
     * it moves to the page holding the aya.
     */
    fun showPage(pagingMode: Int, sura: Int, aya: Int) {
        mPaging = pagingMode
        mSura = sura
        mAya = aya

        mAdapterV!!.notifyDataSetChanged()
        mPager!!.setCurrentItem(findTransformedPosition(mSura, mAya))
    }

    /**
     * Plays one aya file from local storage after applying the repeat range. The range ends at
     * sura U_M_SAMPAI1 + 1, aya U_M_SAMPAI2 + 1 and starts at U_M_DARI1 + 1, U_M_DARI2 + 1. It
     * throws when the file cannot be opened or prepared, and callers catch and print the
     * exception.
     */
    @Throws(Exception::class)
    fun playAudio(context: Context, sura: Int, aya: Int) {
        // A call is past the range when its sura is beyond the end sura, or is the end sura with a
        // later aya. With U_M_SAMPAI1 = 1 and U_M_SAMPAI2 = 6 the end is 2:7, so 2:8 and 3:1 are
        // both past it. Each such pass increments ulangall and restarts at the range start while
        // passes remain.
        if (sura > Config.U_M_SAMPAI1 + 1 || sura >= Config.U_M_SAMPAI1 + 1 && aya > Config.U_M_SAMPAI2 + 1) {
            ulangall++
            if (prefs.getInt("ulangayatall", 5) == 5) {
                playAudio(context, Config.U_M_DARI1 + 1, Config.U_M_DARI2 + 1)
                return
            }

            // Trace with "ulangayatall" 2. Pass one sets ulangall to 1 and 3 > 1 replays; pass two
            // gives 3 > 2 and replays; pass three gives 3 > 3, which is false, so execution falls
            // through to the stop below. The range is heard three times in all.
            if (prefs.getInt("ulangayatall", 5) + 1 > ulangall) {
                playAudio(context, Config.U_M_DARI1 + 1, Config.U_M_DARI2 + 1)
                return
            }
        }

        // Ends a finished repeat: the counter is zeroed so the next session starts fresh, and the
        // player is stopped and released.
        if (ulangall > prefs.getInt("ulangayatall", 5)) {
            ulangall = 0
            killMediaPlayer()
            return
        }

        // The path is the external files dir, then "/data/HijrahApp/audio", the three-digit sura,
        // "/", the three-digit aya and ".dat". Sura 2, aya 255 gives
        // ".../data/HijrahApp/audio002/255.dat". checkFileAndPlay and the unzip target in download
        // build the same folder, so all three must stay in step.
        val filesDir = Objects.requireNonNull(App.app.getExternalFilesDir(null)).absolutePath
        var dir = "/data/HijrahApp/audio"
        val suraFolder = String.format(Locale.US, "%03d", sura)
        dir = dir + suraFolder + "/"
        val file = String.format(Locale.US, "%03d", aya)
        val path = "$filesDir$dir$file.dat"

        // The player of the aya before, only reset by the completion listener, is let go here.
        mediaPlayer?.release()
        // prepare is synchronous and throws if the file is missing or unreadable; that exception
        // is what reaches the caller's catch.
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setDataSource(path)
        mediaPlayer!!.prepare()

        // Highlights the aya in a visible fragment and records its row count. If no fragment is
        // visible, listViewCount keeps the value from an earlier aya.
        val viewer: QuranFragment? = currentFragment
        if (viewer != null && viewer.userVisibleHint) {
            viewer.getlistview(sura, aya)
            listViewCount = viewer.listviewCount
        }

        // The "speedmurattal" preference selects speeds for values 0 to 4 as 0.5, 0.75, 1, 1.3 and
        // 1.6; any other value plays at normal speed.
        when (prefs.getInt("speedmurattal", 2)) {
            0 -> mediaPlayer!!.setPlaybackParams(mediaPlayer!!.getPlaybackParams().setSpeed(.5f))
            1 -> mediaPlayer!!.setPlaybackParams(mediaPlayer!!.getPlaybackParams().setSpeed(.75f))
            2 -> mediaPlayer!!.setPlaybackParams(mediaPlayer!!.getPlaybackParams().setSpeed(1f))
            3 -> mediaPlayer!!.setPlaybackParams(mediaPlayer!!.getPlaybackParams().setSpeed(1.3f))
            4 -> mediaPlayer!!.setPlaybackParams(mediaPlayer!!.getPlaybackParams().setSpeed(1.6f))
            else -> {
                mediaPlayer!!.setPlaybackParams(mediaPlayer!!.getPlaybackParams().setSpeed(1.0f))
            }
        }

        // A new listener is made for each aya, so its ulang counter starts at 0 every time. With
        // "ulangayatmurattal" at 2, the aya is restarted twice and heard three times before the
        // code below runs.
        mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            var ulang: Int = 0
            override fun onCompletion(mp: MediaPlayer) {
                if (ulang < prefs.getInt("ulangayatmurattal", 0)) {
                    ulang++
                    mp.seekTo(0)
                    mp.start()
                    return
                }


                // With "playnextayat" off, playback simply ends after the repeats; the player is
                // neither reset nor released here.
                if (prefs.getBoolean("playnextayat", true)) {
                    // The finished aya is published to QuranFragment's shared fields before
                    // playback moves on.
                    QuranFragment.ayatplaying = aya
                    QuranFragment.suraplaying = sura

                    // The player is reset, not released, because playAfterSpeak calls reset on
                    // mediaPlayer again; playAudio releases it. The next aya is started from the
                    // TTS onDone callback, which reads ttsContext, ttsSura and ttsAya, so these
                    // must be set before speak.
                    if (prefs.getBoolean("bacaterjemahan", false)) {
                        ttsContext = context
                        mp.reset()
                        ttsSura = sura
                        ttsAya = aya

                        // QUEUE_FLUSH discards any earlier utterance before the translation text
                        // from qarti is spoken; the constant passed last is the utterance id that
                        // onDone receives.
                        mTts!!.speak(
                            App.app.qarti.getArti(
                                sura,
                                aya
                            ),
                            TextToSpeech.QUEUE_FLUSH,
                            null,
                            TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED
                        )
                    } else {
                        // Same advance rules as playAfterSpeak. In sura mode the next aya plays
                        // while aya + 2 <= listViewCount: aya 5 with a count of 7 plays aya 6,
                        // while aya 6 with that count goes to playNextSura. In the other modes
                        // both branches check aya + 1 against metaData's aya count, so
                        // listViewCount does not change the outcome there.
                        if (aya + 2 <= listViewCount) {
                            if (mPaging == Paging.SURA) {
                                // Turns the pager to the page holding the next aya before it
                                // plays; in sura mode that is the same page.
                                mPager!!.setCurrentItem(findTransformedPosition(sura, aya + 1))
                                try {
                                    mp.reset()
                                    playAudio(context, sura, aya + 1)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                if (aya + 1 <= App.app.metaData.getSura(sura).ayas) {
                                    mPager!!.setCurrentItem(findTransformedPosition(sura, aya + 1))
                                    try {
                                        mp.reset()
                                        playAudio(context, sura, aya + 1)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                } else {
                                    playNextSura(context, sura)
                                }
                            }
                        } else {
                            if (mPaging == Paging.SURA) {
                                playNextSura(context, sura)
                            } else {
                                if (aya + 1 <= App.app.metaData.getSura(sura).ayas) {
                                    mPager!!.setCurrentItem(findTransformedPosition(sura, aya + 1))
                                    try {
                                        mp.reset()
                                        playAudio(context, sura, aya + 1)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                } else {
                                    playNextSura(context, sura)
                                }
                            }
                        }
                    }
                }
            }
        })
        mediaPlayer!!.start()
    }

    /*
     * Handles playing the next audio after Speak finishes
     */
    fun playAfterSpeak(
        context: Context,
        sura: Int,
        aya: Int
    ) {
        // Mirrors the non-translation branch of the completion listener, but works on the
        // companion mediaPlayer, which still holds the player the listener reset. In sura mode
        // listViewCount decides between the next aya and playNextSura; in other modes only
        // metaData's aya count decides.
        if (aya + 2 <= listViewCount) {
            if (mPaging == Paging.SURA) {
                mPager!!.setCurrentItem(findTransformedPosition(sura, aya + 1))
                try {
                    mediaPlayer!!.reset()
                    playAudio(context, sura, aya + 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                if (aya + 1 <= App.app.metaData.getSura(sura).ayas) {
                    mPager!!.setCurrentItem(findTransformedPosition(sura, aya + 1))
                    try {
                        mediaPlayer!!.reset()
                        playAudio(context, sura, aya + 1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    playNextSura(context, sura)
                }
            }
        } else {
            if (mPaging == Paging.SURA) {
                playNextSura(context, sura)
            } else {
                if (aya + 1 <= App.app.metaData.getSura(sura).ayas) {
                    mPager!!.setCurrentItem(findTransformedPosition(sura, aya + 1))
                    try {
                        mediaPlayer!!.reset()
                        playAudio(context, sura, aya + 1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    playNextSura(context, sura)
                }
            }
        }
    }

    /**
     * After a sura's last aya. A step past the end of the repeated range goes to playAudio, whose range
     * check plays the range again or stops; otherwise the murattal goes on to the next sura only when
     * "Setelah murattal selesai" (murattalending) is "1", and stops at "0".
     */
    private fun playNextSura(context: Context, sura: Int) {
        // With U_M_SAMPAI1 = 1, so the range ends in sura 2, finishing sura 2 calls playAudio(3,
        // 1), which is past the range and therefore repeats or stops. Finishing sura 1 falls
        // through to the murattalending branches instead.
        if (sura > Config.U_M_SAMPAI1) {
            try {
                killMediaPlayer()
                playAudio(context, sura + 1, 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (prefs.getString("murattalending", "0") == "1") {
            // The pager turns to the next sura's first aya before its audio starts, even if that
            // audio still has to be downloaded.
            mPager!!.setCurrentItem(findTransformedPosition(sura + 1, 1))
            playAudioBismillah(context, sura + 1)
        } else {
            killMediaPlayer()
        }
    }

    fun playAudioBismillah(context: Context, newSura: Int) {
        // Sura 9 starts straight at its first aya, and any sura number past 114 ends playback.
        val noBismillah = (9 == newSura)
        if (!noBismillah && newSura <= 114) {
            // MediaPlayer.create returns an already prepared player for the bismillah resource.
            // When it finishes, checkFileAndPlay plays or downloads the sura's first aya.
            mediaPlayer = MediaPlayer.create(context, R.raw.bismillah)
            mediaPlayer!!.setOnCompletionListener { checkFileAndPlay(context, newSura, 1) }
            mediaPlayer!!.start()
        } else if (newSura <= 114) {
            checkFileAndPlay(context, newSura, 1)
        } else {
            killMediaPlayer()
        }
    }

    fun checkFileAndPlay(context: Context, newSura: Int, newAyat: Int) {
        // ayatplay is a companion field so that the download receiver, which runs later, knows
        // which aya to start.
        ayatplay = newAyat
        val url =
            "https://murattal-audio.example/murattal/" + String.format(Locale.US, "%03d", newSura) + ".zip"
        val filesDir = context.getExternalFilesDir(null)!!.absolutePath + "/data/HijrahApp/audio"
        val suraFolder = String.format(Locale.US, "%03d", newSura)
        val suraPath = filesDir + suraFolder + "/"
        val ayatFile = String.format(Locale.US, "%03d", ayatplay) + ".dat"

        // Only this one aya file is checked; if it exists, the sura is treated as available
        // locally.
        val ayatFileExists = File(suraPath, ayatFile).exists()

        if (ayatFileExists) {
            // The bismillah or previous player is stopped and released before playAudio builds its
            // own.
            killMediaPlayer()
            try {
                playAudio(context, newSura, ayatplay)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (Helper.isOnline(context)) {
                // The download starts only after the user confirms; the dialog shows the sura name
                // and the size value metaData holds for it.
                val onClickListener = DialogInterface.OnClickListener { _, _ ->
                    download(
                        context,
                        url,
                        newSura
                    )
                }
                AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setTitle("DOWNLOAD")
                    .setMessage(
                        "Audio QS. " +
                                App.getSuraName(newSura) + " (" +
                                App.app.metaData.getSura(newSura).size + ") " +
                                "akan didownload terlebih dahulu?"
                    )
                    .setPositiveButton(R.string.ok, onClickListener)
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            } else {
                Toast.makeText(context, "Anda tidak terkoneksi internet", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun download(context: Context, url: String?, newSura: Int) {
        if (url == null) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.download_unavailable),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // pDialog is a companion field so the receiver below can dismiss it once the download
        // finishes.
        pDialog = ProgressDialog(context)
        pDialog!!.setMessage("Mendownload...")
        pDialog!!.setCancelable(true)
        // Cancelling only hides the dialog. The DownloadManager job continues, and its receiver
        // still unzips and plays the audio when the download completes.
        pDialog!!.setOnCancelListener(DialogInterface.OnCancelListener {
            Toast.makeText(
                context,
                "download berjalan di background, cek notif",
                Toast.LENGTH_SHORT
            ).show()
        })
        pDialog!!.show()

        //set up download manager
        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri: Uri = Uri.parse(url)
        // The zip is saved in the app's external files dir under /data/HijrahApp/cache/ with the
        // three-digit sura as its name, the same path cacheFile rebuilds in the receiver.
        val request: DownloadManager.Request = DownloadManager.Request(uri)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                context, "/data/HijrahApp/cache/",
                String.format(Locale.US, "%03d", newSura) + ".zip"
            )

        val downloadId = downloadManager.enqueue(request)
        // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download, so the receiver
        // compares ids; only the matching one unregisters it, and any other id leaves it
        // registered.
        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        val onComplete: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id =
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                if (id == downloadId) {
                    context.unregisterReceiver(this)
                    val downloadManager =
                        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val query = DownloadManager.Query()
                    query.setFilterById(id)
                    val c = downloadManager.query(query)

                    c.use {
                        // A return inside use exits onReceive itself after the cursor is closed.
                        // An empty cursor or a failed status stops here, with no unzip and no
                        // playback.
                        if (!it.moveToFirst()) return
                        val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        if (DownloadManager.STATUS_SUCCESSFUL != status) {
                            Toast.makeText(
                                context,
                                context.resources.getString(R.string.download_failed),
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                    }

                    // Both paths repeat the request destination and the folder playAudio reads, so
                    // a sura's zip is extracted to exactly where its aya files are looked up.
                    val cacheFile = context.getExternalFilesDir(null)!!.absolutePath +
                            "/data/HijrahApp/cache/" +
                            String.format(Locale.US, "%03d", newSura) + ".zip"
                    val filesDir = context.getExternalFilesDir(null)!!.absolutePath +
                            "/data/HijrahApp/audio" +
                            String.format(Locale.US, "%03d", newSura) + "/"

                    // Cek dulu apakah file zip sudah ada sebelum ekstrak
                    if (File(cacheFile).exists()) {
                        val unzip = Unzip(cacheFile, filesDir)
                        try {
                            // An unzip failure is only logged; the playAudio call below then fails
                            // on the missing file, and its exception is printed.
                            unzip.unzip()
                        } catch (e: IOException) {
                            Log.e("ViewerActivity", "Gagal ekstrak zip: ${e.message}", e)
                        }
                    } else {
                        Log.e("ViewerActivity", "File zip tidak ditemukan: $cacheFile")
                        Toast.makeText(context, "File audio belum tersedia, silakan coba lagi.", Toast.LENGTH_SHORT).show()
                    }

                    // The dialog is dismissed and playback starts at ayatplay, the aya
                    // checkFileAndPlay stored before it offered the download.
                    pDialog!!.dismiss()
                    Toast.makeText(context, "download selesai, memutar audio", Toast.LENGTH_LONG)
                        .show()
                    killMediaPlayer()
                    try {
                        playAudio(
                            context,
                            newSura,
                            ayatplay
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // From Android 13 registerReceiver takes an export flag; RECEIVER_EXPORTED lets the system
        // download manager's broadcast reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(onComplete, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(onComplete, intentFilter)
        }
    }


    fun startSpeechRecognizer(context: Context, sura: Int, ayat: Int) {
        // Without RECORD_AUDIO the method only explains and requests the permission through
        // checkPermission (request code 2233), then returns; listening starts on a later call once
        // the permission is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            val dialog = AlertDialog.Builder(this)
            dialog.setMessage(Html.fromHtml(resources.getString(R.string.izinmikrofon)))
            dialog.setPositiveButton(
                resources.getString(R.string.ok)
            ) { _, _ -> checkPermission() }
            dialog.show()
            return
        }
        // Recognition starts only when the device is online; offline, a toast is shown and no
        // state changes.
        if (Helper.isOnline(context)) {
            // The check compares with the Uthmani text, whichever script the viewer shows.
            App.app.loadQUstmani()
            Config.quranAi = true
            Config.resumeRmsdb = true
            // The expected position is stored as strings for cariAyat, and onPartialResults
            // advances noayah from here.
            nosurah = sura.toString()
            noayah = ayat.toString()

            Toast.makeText(context, "Silahkan baca ayat.. HA akan menyimak bacaanmu", Toast.LENGTH_SHORT).show()
            setRecogniserIntent()
            // Each session gets a fresh intent and recognizer, because onPause, onStop or
            // stopSpeechRecognizer may have destroyed the previous recognizer.
            resetSpeechRecognizer()
            speech!!.startListening(recognizerIntent)

            val viewer: QuranFragment? = currentFragment
            if (viewer != null && viewer.isVisible) {
                viewer.getlistview(nosurah.toInt(), noayah.toInt())
            }
        } else {
            Toast.makeText(context, "Fitur ini membutuhkan internet", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Destroys the previous recognizer before creating the next, so the companion speech field
     * always holds the newest instance. It is built on the application object, and this activity
     * is attached as listener only when recognition is available.
     */
    private fun resetSpeechRecognizer() {
        if (speech != null) speech!!.destroy()
        speech = SpeechRecognizer.createSpeechRecognizer(App.app)
        Log.i(
            LOG_TAG,
            "isRecognitionAvailable: " + SpeechRecognizer.isRecognitionAvailable(
                App.app
            )
        )
        if (SpeechRecognizer.isRecognitionAvailable(App.app)) speech!!.setRecognitionListener(this)
    }

    private fun setRecogniserIntent() {
        recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        recognizerIntent!!.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )

        // Recognition uses the ar-AE language tag with the free-form model, and one result is
        // requested further down.
        recognizerIntent!!.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-AE")

        recognizerIntent!!.putExtra(
            RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS,
            5 * 60000
        ) //5menit
        recognizerIntent!!.putExtra(
            RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
            10000
        ) //10 Sec


        recognizerIntent!!.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        recognizerIntent!!.putExtra(
            RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
            2000
        ) //2Sec
    }

    override fun onBeginningOfSpeech() {
        Log.i(
            LOG_TAG,
            "onBeginningOfSpeech"
        )
    }

    override fun onBufferReceived(buffer: ByteArray) {
        Log.i(
            LOG_TAG,
            "onBufferReceived: $buffer"
        )
    }

    override fun onEndOfSpeech() {
        Log.i(
            LOG_TAG,
            "onEndOfSpeech"
        )
    }

    override fun onError(errorCode: Int) {
        val errorMessage = getErrorText(errorCode)
        Log.i(LOG_TAG, "FAILED $errorMessage")
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()

        // reset voice recogniser
        resetSpeechRecognizer()
        // Listening restarts after every error, so the session ends only through
        // stopSpeechRecognizer, onPause or onStop.
        speech!!.startListening(recognizerIntent)
    }

    override fun onEvent(eventType: Int, params: Bundle) {
        Log.i(
            LOG_TAG,
            "onEvent"
        )
    }

    /**
     * Compares each partial result with the expected aya; results of three characters or fewer are
     * ignored. The trimmed text is reversed with Helper.reverse and passed to cariAyat with
     * nosurah and noayah. A match[0] or match[3] equal to "x" sets PesanAI to 2 or 1 respectively,
     * stores the text in TransCribe and refreshes the fragment.
     */
    override fun onPartialResults(partialResults: Bundle) {
        Log.i(LOG_TAG, "onPartialResults")
        val results =
            partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

        val viewer: QuranFragment? = currentFragment
        if (results != null && viewer != null && viewer.userVisibleHint) {
            if (results[0].length > 3) {
                // The trim predicate removes every character at or below a space from both ends,
                // control characters included.
                val search: String = results[0].trim { it <= ' ' }
                val match: Array<String> = App.app.qUstmani.cariAyat(
                    nosurah,
                    noayah, Helper.reverse(search)
                )
                if (match[0]!!.equals("x", ignoreCase = true)) {
                    Config.quranAiError = 1
                    Config.TransCribe = search
                    Config.PesanAI = 2
                    viewer.refresh()
                } else if (match[3]!!.equals("x", ignoreCase = true)) {
                    Config.quranAiError = 1
                    Config.TransCribe = search
                    Config.PesanAI = 1
                    viewer.refresh()
                } else {
                    // On a match the expected aya moves on. For example, noayah "7" becomes "8";
                    // if metaData gives that sura 7 ayas, the session stops with a completion
                    // toast, and otherwise aya 8 is highlighted. The sura number comes from
                    // match[0], not from nosurah.
                    Config.resumeRmsdb = false
                    noayah = (noayah.toInt() + 1).toString()

                    Config.quranAiError = 0
                    if (noayah.toInt() > App.app.metaData.getSura(match[0]!!.toInt())
                            .ayas
                    ) {
                        stopSpeechRecognizer()
                        Toast.makeText(
                            App.app,
                            "QS " + App.getSuraName(match[0]!!.toInt()) + " selesai disimak",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        viewer.getlistview(match[0]!!.toInt(), noayah.toInt())
                    }
                }
            }
        }
    }

    override fun onReadyForSpeech(params: Bundle) {
        Log.i(
            LOG_TAG,
            "onReadyForSpeech"
        )
    }

    override fun onResults(results: Bundle) {
        Log.i(LOG_TAG, "onResults")
    }

    override fun onRmsChanged(rmsdB: Float) {
    }

    /**
     * Maps SpeechRecognizer error codes to fixed English texts; any unknown code gets the generic
     * retry message.
     */
    fun getErrorText(errorCode: Int): String {
        return when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
            SpeechRecognizer.ERROR_CLIENT -> "Client side error"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
            SpeechRecognizer.ERROR_NETWORK -> "Network error"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
            SpeechRecognizer.ERROR_NO_MATCH -> "No match"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy"
            SpeechRecognizer.ERROR_SERVER -> "error from server"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input"
            else -> "Didn't understand, please try again."
        }
    }

    private fun checkPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf<String>(
                Manifest.permission.RECORD_AUDIO
            ),
            2233
        )
    }

    companion object {
        /**
         * 3600 seconds; onUserInteraction converts this to milliseconds for the screen-on timer.
         */
        private const val SCREEN_TIMEOUT = 60 * 60
        /**
         * Paging state shared by the adapter and the static position helpers; onCreate and
         * showPage write it.
         */
        private var mPaging = 0
        private var mSura = 0
        private var mAya = 0

        /**
         * Static so that companion functions can reach the pager and adapter; they point at the
         * views of the activity that ran onCreate most recently.
         */
        var mAdapterV: ViewerAdapter? = null
        var mPager: ViewPager? = null

        /**
         * The single active player; playAudio, playAudioBismillah and killMediaPlayer replace or
         * clear it.
         */
        var mediaPlayer: MediaPlayer? = null
        @JvmField
        var ayatplay: Int = 0

        @JvmField
        var pDialog: ProgressDialog? = null


        //speech
        private var speech: SpeechRecognizer? = null

        /**
         * FragmentStatePagerAdapter.instantiateItem returns the fragment already held for the
         * pager's current position, or builds one through getItem if none exists. Returns null
         * before the adapter and pager are set, or when there are no pages.
         */
        private val currentFragment: QuranFragment?
            get() {
                if (mAdapterV == null || mAdapterV!!.count == 0 || mPager == null) return null

                val f = mAdapterV!!.instantiateItem(mPager!!, mPager!!.currentItem)
                if (f is QuranFragment) {
                    return f
                }

                return null
            }

        // Pages are laid out right to left, so positions run backwards
        private fun transformPosition(position: Int): Int {
            // Mirrors the index: with 114 pages, position 0 maps to 113 and 113 maps to 0, so
            // applying it twice gives back the original. Without an adapter, every position maps
            // to 0.
            return if (mAdapterV != null) mAdapterV!!.count - position - 1 else 0
        }

        /**
         * Finds the pager position that shows a sura and aya. Sura mode uses sura - 1, and the
         * other modes take metaData's 1-based unit number minus 1. In sura mode with 114 pages,
         * sura 2 gives 1, which is reversed to 112. An unknown mode leaves 0, which becomes the
         * last position.
         */
        private fun findTransformedPosition(sura: Int, aya: Int): Int {
            var position = 0

            when (mPaging) {
                Paging.SURA -> position = sura - 1
                Paging.PAGE -> position = App.app.metaData.find(Paging.PAGE, sura, aya) - 1
                Paging.JUZ -> position = App.app.metaData.find(Paging.JUZ, sura, aya) - 1
                Paging.HIZB -> position = App.app.metaData.find(Paging.HIZB, sura, aya) - 1
            }

            return transformPosition(position)
        }

        /**
         * Stops the player if it is playing, releases it and clears the field, so the next
         * playback starts from no player; exceptions from the player are printed, not thrown.
         */
        @JvmStatic
        fun killMediaPlayer() {
            try {
                if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.stop()
                    }
                    mediaPlayer!!.release()
                }
                mediaPlayer = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Ends a listening session: it clears the Config flags, sets quranAiError to 3 and
         * ayatQuranAI to 0, and destroys the recognizer, which stays referenced until
         * resetSpeechRecognizer replaces it. It then turns off the visible fragment's progress
         * bar.
         */
        @JvmStatic
        fun stopSpeechRecognizer() {
            Config.modehafal = false
            Config.quranAi = false
            Config.quranAiError = 3
            Config.ayatQuranAI = 0

            if (speech != null) {
                speech!!.destroy()
            }

            val viewer: QuranFragment? = currentFragment
            if (viewer != null && viewer.isVisible) {
                viewer.isProgressBarRunning(false)
            }
        }
    }
}
