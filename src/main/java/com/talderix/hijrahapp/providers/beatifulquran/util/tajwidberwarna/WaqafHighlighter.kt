/*
 * Sets a background colour over each stop sign in WAQAF_SIGNS found in input, widened by one
 * character on each side.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna

import android.text.Spannable
import android.text.style.BackgroundColorSpan
import java.util.regex.Pattern
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

object WaqafHighlighter {
    private val WAQAF_SIGNS = listOf('\u06DA', '\u06D9', '\u06DC', '\u06D8', '\u06DB', '\u06D7', '\u06D6')
    private val WAQAF_PATTERNS = WAQAF_SIGNS.map { Pattern.compile("$it") }

    /**
     * input must be the same string that text displays, because match offsets are used directly as
     * span offsets. The colour is chosen by the sign's list position: index 1 uses colors[1],
     * index 3 uses colors[5] and all others use colors[4], so colors needs at least six entries.
     */
    fun apply(text: Spannable, input: String, colors: IntArray) {
        WAQAF_PATTERNS.forEachIndexed { idx, pattern ->
            val matcher = pattern.matcher(input)
            while (matcher.find()) {
                // Clamping keeps a sign at the very start or end of the text inside a valid span.
                val start = (matcher.start() - 1).coerceAtLeast(0)
                val end = (matcher.end() + 1).coerceAtMost(input.length)
                val colorIdx = when (idx) {
                    1 -> 1
                    3 -> 5
                    else -> 4
                }
                text.setSpan(BackgroundColorSpan(colors[colorIdx]), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
