/*
 * Shows one dzikir entry as a pager page and counts how many times it has been recited.
 * onCreateView loads the entry set named by the ZIKIR argument and picks the item at the 1-based
 * POSITION_PAGER position. It then applies the font, text size and visibility preferences and
 * restores the stored count for that entry. Taps on the page and audio ticks both go through
 * incrementDzikirInternal. It counts up to the entry's required repetitions; the call after that
 * resets the count and moves the activity's ViewPager on, or offers a restart on the last page.
 * The count is written to shared preferences after every increment and in onPause, under a key
 * built from the set name and position.
 */
package com.talderix.hijrahapp.providers.dzikir

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.beatifulquran.ViewerActivity
import com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna.ArabicCleaner

class DzikirSliderFragment : Fragment(), AudioPlayerManager.AudioPlayerCallback {

    /**
     * 1-based page position; the item index used throughout is mPosisi - 1, so position 1 reads
     * index 0.
     */
    private var mPosisi = 0
    /**
     * Recitations done for this entry, restored from preferences; it runs from 0 up to maxCounter.
     */
    private var saveCounter = 0
    private var isAudioPlaying = false

    /**
     * Falls back to 1 when the item list has no count at this index.
     */
    private var maxCounter = 1
    private var zikir = ""
    private lateinit var prefs: SharedPreferences

    private lateinit var audioManager: AudioManager
    private lateinit var dibaca: TextView

    private lateinit var vibrator: Vibrator

    companion object {
        const val ZIKIR = "ZIKIR"
        const val POSITION_PAGER = "POSISI_PAGER"
        const val JUMLAH_PAGER = "JUMLAH_PAGER"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.viewer_slider, container, false)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())

        val app = requireActivity().application as App
        // If the dzikir data cannot be loaded, the host activity is closed and no view is
        // returned.
        if (!app.loadDzikir()) {
            Toast.makeText(
                requireContext(),
                "Database dzikir belum siap, mohon coba lagi.",
                Toast.LENGTH_LONG
            ).show()
            requireActivity().finish()
            return null
        }

        // The font choice is stored as a string; a missing or non-numeric value becomes 3, which
        // falls to the else branch, where isustmani decides between the Uthmani and Indopak faces.
        val tipekhat = prefs.getString("fontquran", "3")?.toIntOrNull() ?: 3
        val typeface = when (tipekhat) {
            0 -> app.faceIndopak
            1 -> app.faceUthmani
            2 -> app.faceIndopak2
            else -> {
                if (prefs.getBoolean("isustmani", false)) {
                    app.faceUthmani
                } else {
                    app.faceIndopak
                }
            }
        }

        val tvarab = view.findViewById<TextView>(R.id.arabic)
        val tvtranslit = view.findViewById<TextView>(R.id.transliterasi)
        val tvterjemahan = view.findViewById<TextView>(R.id.terjemahan)
        val tvfaedah = view.findViewById<TextView>(R.id.faedah)
        val progress = view.findViewById<TextView>(R.id.progress)
        val cardView = view.findViewById<CardView>(R.id.cardView)
        dibaca = view.findViewById(R.id.dibaca)
        val parent = view.findViewById<LinearLayout>(R.id.parent)

        // Sizes are stored as strings; unparsable values fall back to 28 and 16.
        val sizearabic = prefs.getString("sizearabicdzikir", "28")?.toFloatOrNull() ?: 28.0f
        val sizelatin = prefs.getString("sizelatindzikir", "16")?.toFloatOrNull() ?: 16.0f

        tvarab.textSize = sizearabic
        tvtranslit.textSize = sizelatin
        tvarab.typeface = typeface

        zikir = arguments?.getString(ZIKIR) ?: ""
            mPosisi = arguments?.getInt(POSITION_PAGER) ?: 0

        // The global flag is written before applyMinimalCount, which receives it to trim the
        // repetition counts.
        Config.isDzikirMinimal = prefs.getBoolean("dzikirminim", false)
        val list = ZikirUtil.getDzikirFromDatabase(requireContext(), zikir)
        val items = ZikirUtil.applyMinimalCount(list, zikir, Config.isDzikirMinimal)

        // Every list lookup below uses getOrNull, so an out-of-range index (e.g. position 0 gives
        // -1) yields a count of 1 and empty texts instead of throwing.
        val index = mPosisi - 1
        maxCounter = items.count.getOrNull(index) ?: 1
        // Must run after maxCounter and dibaca are set, because it writes the "n dari Nx" label
        // from both.
        loadSavedCounter()

        // Bundle.getInt returns 0 for a missing key, so items.count.size is used only when there
        // are no arguments at all.
        progress.text = "$mPosisi dari ${arguments?.getInt(JUMLAH_PAGER) ?: items.count.size}"

        val rawArabic = items.arabic.getOrNull(index).orEmpty()
        // Matches the typeface choice: the Uthmani cases get normalizeForHafsFont. In the else
        // branch with isustmani set, fixArabic is not applied.
        val arabicText = when (tipekhat) {
            0 -> ArabicCleaner.fixArabic(rawArabic, false)
            1 -> ArabicCleaner.fixArabic(ArabicCleaner.normalizeForHafsFont(rawArabic), true)
            2 -> ArabicCleaner.fixArabic(rawArabic, false)
            else -> {
                if (prefs.getBoolean("isustmani", false)) {
                    ArabicCleaner.normalizeForHafsFont(rawArabic)
                } else {
                    ArabicCleaner.fixArabic(rawArabic, false)
                }
            }
        }
        tvarab.text = arabicText

        // A fresh entry shows its dibaca text in place of the "0 dari Nx" label written by
        // loadSavedCounter.
        if (saveCounter == 0) {
            dibaca.text = items.dibaca.getOrNull(index).orEmpty()
        }

        var latinText = ""
        // The dzikiropsi0, 1 and 2 flags (default true) control transliteration, translation and
        // faedah; when a flag is off, its text is cleared and its view hidden.
        if (prefs.getBoolean("dzikiropsi0",true)){
            latinText = items.latin.getOrNull(index).orEmpty()
        }
        tvtranslit.text = latinText
        tvtranslit.visibility = if (prefs.getBoolean("dzikiropsi0",true)) View.VISIBLE else View.GONE

        var translateText = ""
        if (prefs.getBoolean("dzikiropsi1",true)) {
            translateText = items.terjemah.getOrNull(index).orEmpty()
        }
        tvterjemahan.text = translateText
        tvterjemahan.visibility = if (prefs.getBoolean("dzikiropsi1",true)) View.VISIBLE else View.GONE

        var faedahText = ""
        if (prefs.getBoolean("dzikiropsi2",true)) {
            faedahText = items.faedah.getOrNull(index).orEmpty()
        }
        tvfaedah.text = faedahText
        tvfaedah.visibility = if (prefs.getBoolean("dzikiropsi2",true)) View.VISIBLE else View.GONE


        if (zikir.equals("tidur", ignoreCase = true)) {
            // Positions 14 and 15 of the tidur set make the translation tappable, opening the
            // Quran viewer at ayah 1 of surah 32 or 67 respectively.
            if (mPosisi == 14 || mPosisi == 15) {
                tvterjemahan.setOnClickListener {
                    val intent = Intent(context, ViewerActivity::class.java)

                    // PAGING is 2 in mode 3; otherwise it is the stored paging preference plus
                    // one.
                    if (Config.modequran == 3) {
                        intent.putExtra("PAGING", 2)
                    } else {
                        val paging = prefs.getInt("paging", 0)
                        intent.putExtra("PAGING", paging + 1)
                    }

                    intent.putExtra("SURA", if (mPosisi == 14) 32 else 67)
                    intent.putExtra("AYA", 1)
                    startActivity(intent)
                    Toast.makeText(activity, "Membuka Quran", Toast.LENGTH_SHORT).show()
                }
            }
        }
        audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        vibrator = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Entries without Arabic text hide the card.
        cardView.visibility = if (tvarab.text.isEmpty()) View.GONE else View.VISIBLE

        // Taps are ignored while audio is driving the counter, so manual and audio counts don't
        // mix. The hosting DzikirViewerFragment owns the player and knows whether it is playing.
        parent.setOnClickListener {
            if ((parentFragment as? DzikirViewerFragment)?.isPlaying != true) {
                incrementDzikir()
            } else {
                Toast.makeText(requireContext(), "Tunggu hingga audio selesai", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        return view
    }

    /**
     * Entry point for audio ticks: a tick counts only when its position equals this page's
     * mPosisi, so ticks meant for other pages do nothing here.
     */
    fun incrementDzikir(audioPosition: Int) {
        if (mPosisi == audioPosition) {
            incrementDzikirInternal()
        }
    }

    fun incrementDzikir() {
        incrementDzikirInternal()
    }

    private fun incrementDzikirInternal() {

        // Example with maxCounter 3: calls one to three show "1 dari 3x" through "3 dari 3x"; the
        // fourth call advances the pager and resets to 0.
        if (saveCounter < maxCounter) {
            saveCounter++
            dibaca.text = "$saveCounter dari ${maxCounter}x"

            if (prefs.getBoolean("dzikirnada",true)){
                audioManager.playSoundEffect(
                    AudioManager.FX_KEY_CLICK,
                    1.0f
                )
            }
        } else {
            if (prefs.getBoolean("dzikirnada",true)){
                audioManager.playSoundEffect(
                    AudioManager.FX_KEYPRESS_STANDARD,
                    1.0f
                )
            }

            val viewPager = requireActivity().findViewById<ViewPager>(R.id.pager)
            // On the last page, or when the pager has no adapter (count 0), a completion dialog is
            // shown whose button jumps back to page 0.
            if (viewPager.currentItem + 1 >= (viewPager.adapter?.count ?: 0)) {
                AlertDialog.Builder(requireContext())
                    .setTitle("Selesai")
                    .setMessage("Anda telah menyelesaikan seluruh dzikir !")
                    .setPositiveButton("Ulangi") { _, _ ->
                        viewPager.setCurrentItem(0, true)
                    }
                    .show()
            } else {
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            }

            // Because the reset is saved at the end of the method, returning to this page later
            // starts again from zero.
            saveCounter = 0
            dibaca.text = "$saveCounter dari ${maxCounter}x"

            // Vibrate
            if (prefs.getBoolean("dzikirgetar",false)) {
                // API 26 and above use VibrationEffect; older versions use the millisecond
                // overload, both for 100 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            100,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    vibrator.vibrate(100)
                }
            }
        }

        //save the state dzikir
        saveCurrentCounter()
    }

    override fun onPlaybackStopped() {
        isAudioPlaying = false
    }

    override fun onPlaybackError(e: Exception) {
        isAudioPlaying = false
    }

    override fun onPlaybackNext(nextPosition: Int) {

    }

    /**
     * Marks audio as playing and forwards the tick's position, which
     * incrementDzikir(audioPosition) filters against this page.
     */
    override fun onTick(audioPosition: Int) {
        isAudioPlaying = true
        incrementDzikir(audioPosition)
    }

    /**
     * The key combines the set name and position, e.g. "dzikir_counter_pagi_3", so each entry of
     * each set keeps its own count.
     */
    private fun getCounterKey() = "dzikir_counter_${zikir}_$mPosisi"

    private fun loadSavedCounter() {
        saveCounter = prefs.getInt(getCounterKey(), 0)
        dibaca.text = "$saveCounter dari ${maxCounter}x"
    }

    private fun saveCurrentCounter() {
        prefs.edit().putInt(getCounterKey(), saveCounter).apply()
    }

    /**
     * Saving here keeps the count when the user leaves the page or the app without tapping again.
     */
    override fun onPause() {
        super.onPause()
        saveCurrentCounter()
    }

    /**
     * Removes the stored key, so the next load reads the default 0.
     */
    fun resetCounter() {
        saveCounter = 0
        prefs.edit {
            remove(getCounterKey())
        }
        dibaca.text = "$saveCounter dari ${maxCounter}x"
    }
}
