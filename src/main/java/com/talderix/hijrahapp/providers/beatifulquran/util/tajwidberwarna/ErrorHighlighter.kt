/*
 * Paints background spans over a recitation text to show which parts match the expected words.
 * First, the whole range up to size gets one color. Then single spaces and every occurrence of
 * each correct word are repainted. Outside transcribe mode, the text before the first correct word
 * and after the last one gets another color. In transcribe mode with Config.PesanAI equal to 1,
 * the whole range is repainted. Steps only add spans and never remove any, so the call order in
 * highlightErrors decides the layering. Colors are read from the caller's array at indices 11
 * through 16.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna

import android.text.Spannable
import android.text.style.BackgroundColorSpan
import com.talderix.hijrahapp.Config
import java.util.regex.Pattern

object ErrorHighlighter {

    /**
     * Compiled once and reused across calls; the per-word patterns below are built on each call
     * because the words vary.
     */
    private val spacePattern: Pattern = Pattern.compile(" ")

    /**
     * size is the end offset of the full-length spans, so it must lie between 0 and text.length,
     * or setSpan throws an IndexOutOfBoundsException.
     */
    fun highlightErrors(
        text: Spannable,
        correctWords: List<String>,
        size: Int,
        isTranscribe: Boolean,
        colors: IntArray
    ) {
        // highlight seluruh teks dengan warna error
        highlightFullError(text, size, colors)

        // highlight spasi manual (warna custom)
        highlightSpaces(text, colors)

        // exclude kata-kata yang sudah benar
        excludeCorrectWords(text, correctWords, colors)

        // exclude bagian di luar range benar
        excludeOutOfRange(text, correctWords, size, isTranscribe, colors)

        // transcribe AI mode
        applyAITranscribeHighlight(text, isTranscribe, size, colors)
    }

    // -------------------------------------------------------------
    //  UTIL FUNCTIONS
    // -------------------------------------------------------------

    /**
     * Highlight error satu blok teks (seluruhnya).
     */
    private fun highlightFullError(
        text: Spannable,
        size: Int,
        colors: IntArray
    ) {
        val errorColor =
            if (Config.MODEMALAM || Config.modehafal)
                colors[12]
            else
                colors[13]

        text.setSpan(
            BackgroundColorSpan(errorColor),
            0,
            size,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * Highlight setiap spasi dengan warna kata benar.
     */
    private fun highlightSpaces(
        text: Spannable,
        colors: IntArray
    ) {
        val m = spacePattern.matcher(text)

        val spaceColor =
            if (Config.MODEMALAM || Config.modehafal)
                colors[16]
            else
                colors[14]

        // Only the literal space character matches, so tabs and line breaks keep the color set by
        // highlightFullError.
        while (m.find()) {
            text.setSpan(
                BackgroundColorSpan(spaceColor),
                m.start(),
                m.end(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Kata benar tidak boleh ikut di-highlight sebagai error.
     */
    private fun excludeCorrectWords(
        text: Spannable,
        correctWords: List<String>,
        colors: IntArray
    ) {
        val spaceColor =
            if (Config.MODEMALAM || Config.modehafal)
                colors[16]
            else
                colors[14]

        for (word in correctWords) {
            // Pattern.quote makes regex characters in the word match as plain characters. The
            // match also hits inside longer words, and a word listed twice just gets the same
            // spans again.
            val m = Pattern.compile(Pattern.quote(word)).matcher(text)
            while (m.find()) {
                text.setSpan(
                    BackgroundColorSpan(spaceColor),
                    m.start(),
                    m.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * Exclude area error di luar range benar (awal dan akhir).
     */
    private fun excludeOutOfRange(
        text: Spannable,
        correctWords: List<String>,
        size: Int,
        isTranscribe: Boolean,
        colors: IntArray
    ) {
        if (isTranscribe || correctWords.isEmpty()) return

        val first = correctWords.first()
        val last = correctWords.last()

        // The first word's earliest start and the last word's latest end bound the kept range. For
        // text "a b c b" with words [b, c], the min below gives start 2 and the max gives end 5,
        // so [0,2) and [5,size) are painted.
        val indexFirstStart = findFirstStart(text, first)
        val indexLastStart = findLastStart(text, first)
        val indexLastEnd  = findLastEnd(text, last)
        val indexFirstEnd = findFirstEnd(text, last)

        // Unlike the other steps, only Config.MODEMALAM is checked here, not Config.modehafal.
        val excludeColor =
            if (Config.MODEMALAM)
                colors[15]
            else
                colors[11]

        val start = minOf(indexFirstStart, indexLastStart)
        val end = maxOf(indexLastEnd, indexFirstEnd)

        // exclude di awal
        if (start > 0) {
            text.setSpan(
                BackgroundColorSpan(excludeColor),
                0,
                start,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // exclude di akhir; end 0 means the last word was not found, so there is no end to keep
        if (end in 1 until size) {
            text.setSpan(
                BackgroundColorSpan(excludeColor),
                end,
                size,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Jika transcribe AI digunakan dan PesanAI aktif, seluruh teks diberi warna kata benar.
     */
    private fun applyAITranscribeHighlight(
        text: Spannable,
        isTranscribe: Boolean,
        size: Int,
        colors: IntArray
    ) {
        if (!isTranscribe || Config.PesanAI != 1) return

        val aiColor =
            if (Config.MODEMALAM || Config.modehafal)
                colors[16]
            else
                colors[14]

        // Covers the same [0,size) range as highlightFullError and is added after every earlier
        // span.
        text.setSpan(
            BackgroundColorSpan(aiColor),
            0,
            size,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    // -------------------------------------------------------------
    //   Searching utility
    // -------------------------------------------------------------

    private fun findFirstStart(text: Spannable, word: String): Int {
        val m = Pattern.compile(Pattern.quote(word)).matcher(text)
        // Returns 0 when the word is absent, the same value as a match at offset 0.
        return if (m.find()) m.start() else 0
    }

    private fun findLastStart(text: Spannable, word: String): Int {
        val m = Pattern.compile(Pattern.quote(word)).matcher(text)
        var idx = 0
        // Overwrites idx on each find, so it ends with the start of the final match, or 0 if there
        // was none.
        while (m.find()) idx = m.start()
        return idx
    }

    private fun findFirstEnd(text: Spannable, word: String): Int {
        val m = Pattern.compile(Pattern.quote(word)).matcher(text)
        return if (m.find()) m.end() else 0
    }

    private fun findLastEnd(text: Spannable, word: String): Int {
        val m = Pattern.compile(Pattern.quote(word)).matcher(text)
        var idx = 0
        while (m.find()) idx = m.end()
        return idx
    }
}
