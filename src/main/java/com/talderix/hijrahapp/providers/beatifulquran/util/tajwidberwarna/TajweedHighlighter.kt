/*
 * Colors tajweed rule sites in a Spannable by running each QuranRegex pattern over a parallel
 * plain string and attaching a ForegroundColorSpan to each hit. Offsets found in the string are
 * applied to the Spannable as they are, so both must hold the same characters. Per rule, match
 * bounds are widened or shifted by TajweedSpanUtils helpers, and every span goes through
 * safeSetSpan, which trims it to the Spannable's length.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna

import android.text.Spannable
import android.text.style.ForegroundColorSpan

object TajweedHighlighter {
    /**
     * colors needs at least eight entries in the QuranColors layout; qalqalah uses slot 1 but runs
     * last, and each rule adds its own spans, so overlapping hits each keep a separate span.
     */
    fun applyAll(text: Spannable, input: String, isUstmani: Boolean, colors: IntArray) {
        applyGunnah(text, input, colors[0])
        applyIqlab(text, input, colors[2], isUstmani)
        applyIdgham(text, input, colors[3])
        applyIdghamWithoutGunnah(text, input, colors[4])
        applyIkhfa(text, input, colors[5])
        applyIkhfaSya(text, input, colors[6])
        applyIdghamMimi(text, input, colors[7])
        applyQalqalah(text, input, colors[1])
    }

    private fun safeSetSpan(text: Spannable, color: Int, start: Int, end: Int) {
        // Both ends are capped at the text length: with length 10, start 9 and end 12 give a span
        // over 9..10, while start 11 and end 13 both become 10 and the span is skipped.
        val safeStart = start.coerceAtMost(text.length)
        val safeEnd = end.coerceAtMost(text.length)
        if (safeEnd > safeStart) {
            text.setSpan(ForegroundColorSpan(color), safeStart, safeEnd, 0)
        }
    }

    private fun applyGunnah(text: Spannable, input: String, color: Int) {
        val matcher = QuranRegex.GUNNAH_PATTERN.matcher(input)
        while (matcher.find()) {
            safeSetSpan(text, color, matcher.start(), TajweedSpanUtils.getEnd(input, matcher.end()))
        }
    }

    private fun applyIqlab(
        text: Spannable,
        input: String,
        color: Int,
        isUstmani: Boolean
    ) {
        // First pass, for the small-meem form, with both ends moved by the iqlab-specific helpers.
        var matcher = QuranRegex.IQLAB_PATTERN_1.matcher(input)
        while (matcher.find()) {
            val start = TajweedSpanUtils.getIqlabStart(input, matcher.start())
            val end = TajweedSpanUtils.getIqlabEnd(input, matcher.end())
            safeSetSpan(text, color, start, end)
        }

        matcher = QuranRegex.IQLAB_PATTERN_2.matcher(input)
        while (matcher.find()) {
            val start = if (isUstmani) TajweedSpanUtils.getIqlabStart2(input, matcher.start()) else TajweedSpanUtils.getIqlabStart(input, matcher.start())
            // For Uthmani text the end is a fixed two characters past the match, e.g. a match over
            // 3..6 ends the span at 8, capped later by safeSetSpan; otherwise getEnd decides.
            val end = if (isUstmani) matcher.end() + 2 else TajweedSpanUtils.getEnd(input, matcher.end())
            safeSetSpan(text, color, start, end)
        }

        matcher = QuranRegex.IQLAB_PATTERN_3.matcher(input)
        while (matcher.find()) {
            // The +1 skips the nun itself, so the start is looked up from the next character; a
            // match over 4..6 starts the lookup at 5 and ends the span at 7 for Uthmani text or 8
            // otherwise.
            val start = TajweedSpanUtils.getIqlabStart(input, matcher.start() + 1)
            val end = if (isUstmani) matcher.end() + 1 else matcher.end() + 2
            safeSetSpan(text, color, start, end)
        }
    }

    private fun applyIdgham(text: Spannable, input: String, color: Int) {
        val matcher = QuranRegex.IDGHAM_PATTERN.matcher(input)
        while (matcher.find()) {
            // Same shape as the next four rules: start from getStart and end from getEnd, both fed
            // the raw match bounds.
            safeSetSpan(text, color, TajweedSpanUtils.getStart(input, matcher.start()), TajweedSpanUtils.getEnd(input, matcher.end()))
        }
    }

    private fun applyIdghamWithoutGunnah(text: Spannable, input: String, color: Int) {
        val matcher = QuranRegex.IDGHAM_WO_GUNNAH_PATTERN.matcher(input)
        while (matcher.find()) {
            safeSetSpan(text, color, TajweedSpanUtils.getStart(input, matcher.start()), TajweedSpanUtils.getEnd(input, matcher.end()))
        }
    }

    private fun applyIkhfa(text: Spannable, input: String, color: Int) {
        val matcher = QuranRegex.IKHFA_PATTERN.matcher(input)
        while (matcher.find()) {
            safeSetSpan(text, color, TajweedSpanUtils.getStart(input, matcher.start()), TajweedSpanUtils.getEnd(input, matcher.end()))
        }
    }

    private fun applyIkhfaSya(text: Spannable, input: String, color: Int) {
        val matcher = QuranRegex.IKHFA_SYA_PATTERN.matcher(input)
        while (matcher.find()) {
            safeSetSpan(text, color, TajweedSpanUtils.getStart(input, matcher.start()), TajweedSpanUtils.getEnd(input, matcher.end()))
        }
    }

    private fun applyIdghamMimi(text: Spannable, input: String, color: Int) {
        val matcher = QuranRegex.IDGHAM_MIMI_PATTERN.matcher(input)
        while (matcher.find()) {
            safeSetSpan(text, color, TajweedSpanUtils.getStart(input, matcher.start()), TajweedSpanUtils.getEnd(input, matcher.end()))
        }
    }

    private fun applyQalqalah(text: Spannable, input: String, color: Int) {
        val matcher = QuranRegex.QALQALAH_PATTERN.matcher(input)
        while (matcher.find()) {
            // Qalqalah spans use the raw match bounds with no helper adjustment.
            safeSetSpan(text, color, matcher.start(), matcher.end())
        }
    }
}
