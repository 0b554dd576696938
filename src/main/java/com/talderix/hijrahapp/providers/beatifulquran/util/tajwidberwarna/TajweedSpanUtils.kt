/*
 * Works out where a coloured span over Arabic Quran text should start and end so that it covers
 * whole letters with their marks, not just the character a match landed on. getStart and getEnd
 * move a match's bounds around tanwin, shadda, superscript alif, high madda and high meem, while
 * getIqlabStart, getIqlabStart2 and getIqlabEnd do the same for iqlab spans. Each method takes the
 * text and one offset and returns a new offset through safeOffset. The object holds no state, so
 * calls can be made in any order.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna

import kotlin.ranges.coerceAtLeast

object TajweedSpanUtils {

    private const val ALIF_HAMZA = '\u0627'
    private const val SUPERSCRIPT_ALIF = '\u0670'
    private const val NUN = '\u0646'
    private const val MIM = '\u0645'
    private const val WOW = '\u0648'
    private const val YA = '\u064A'
    private const val SHADDA = '\u0651'
    private const val HIGH_MADDA = '\u06E4' // ۤ

    private const val FATHAH = '\u064E'       // ◌َ
    private const val DAMMAH = '\u064F'       // ◌ُ
    private const val KASRAH = '\u0650'       // ◌ِ
    private const val FATHATAIN = '\u064B'    // ◌ً
    private const val DAMMATAIN = '\u064C'    // ◌ٌ
    private const val KASRATAIN = '\u064D'    // ◌ٍ
    private const val SUKUN = '\u0652'        // ◌ْ
    private const val HIGH_MEEM = '\u06E2' // ۢ
    private const val SPACE = ' '
    private const val SPACE_ANEH = '\u2005' // ' '
    private fun createHarakatSet(): Set<Char> {
        return setOf(FATHAH, DAMMAH, KASRAH, FATHATAIN, DAMMATAIN, KASRATAIN, SUKUN, SHADDA)
    }
    /**
     * If the character at start is a tanwin and start is past index 0, the span moves back one to
     * take in the letter carrying it. It moves back two when a shadda sits just before the tanwin.
     * Any other start comes back unchanged. Example: a shadda at 4 and a fathatain at 5 make
     * getStart(text, 5) return 3.
     */
    fun getStart(text: String, start: Int): Int {
        return when {
            start in 1..<text.length && isTanwin(text[start]) -> when {
                hasPreviousChar(text, start, SHADDA) -> safeOffset(start, -2)
                !isFollowedByHukumTarget(text, start) -> start - 1
                else -> when {
                    hasPreviousChar(text, start, ALIF_HAMZA) -> safeOffset(start, -1)
                    else -> safeOffset(start, -1)
                }
            }

            else -> start
        }
    }
    /**
     * Returns an exclusive end. An end outside the text gives text.length. Otherwise the span
     * grows by 3 when a shadda at end has a superscript alif or alif two places later, and by 2
     * when the next character is a superscript alif, shadda or high madda, or when end itself is a
     * high meem or shadda. All other cases grow by 1. The three-step shadda checks must stay above
     * the plain shadda check or they would never match. Example: a shadda at 7 and a superscript
     * alif at 9 give 10.
     */
    fun getEnd(text: String, end: Int): Int {
        return when {
            end !in 0..<text.length -> text.length
            text.getOrNull(end) == SHADDA && text.getOrNull(end + 2) == SUPERSCRIPT_ALIF -> safeOffset(end, 3)
            text.getOrNull(end + 1) == SUPERSCRIPT_ALIF || text.getOrNull(end + 1) == SHADDA || text.getOrNull(end + 1) == HIGH_MADDA -> safeOffset(end, 2)
            text.getOrNull(end) == HIGH_MEEM -> safeOffset(end, 2)
            text.getOrNull(end) == SHADDA && text.getOrNull(end + 2) == ALIF_HAMZA -> safeOffset(end, 3)
            text.getOrNull(end) == SHADDA -> safeOffset(end, 2)
            else -> safeOffset(end, 1)
        }
    }
    /**
     * Reads the character just before start and the one before that. If that first character is
     * neither a tanwin nor a sukun, an alif or space after a tanwin steps back 3 (4 when a shadda
     * sits at start-4), and anything else steps back 1. If it is a tanwin or sukun, the result
     * steps back 3 when a shadda sits at start-3 or start-2, and otherwise 2. Example: a tanwin at
     * 8 and an alif at 9 turn start 10 into 7. A start below 2 or past the end is returned as is.
     */
    fun getIqlabStart(text: String, start: Int): Int {
        return when {
            start >= 2 && start < text.length -> {
                val thisChar = text[start - 1]
                val previousChar = text.getOrNull(start - 2) ?: return start
                when {
                    !isTanwin(thisChar) && thisChar != SUKUN -> {
                        when {
                            thisChar == ALIF_HAMZA && isTanwin(previousChar) -> when {
                                start >= 4 && text[start - 4] == SHADDA -> safeOffset(start, -4)
                                else -> safeOffset(start, -3)
                            }

                            (thisChar == SPACE || thisChar == SPACE_ANEH) && isTanwin(previousChar) -> safeOffset(start, -3)

                            else -> safeOffset(start, -1)
                        }
                    }

                    else -> {
                        when {
                            start >= 3 && text[start - 3] == SHADDA -> safeOffset(start, -3)
                            previousChar == SHADDA -> safeOffset(start, -3)
                            else -> safeOffset(start, -2)
                        }
                    }
                }
            }

            else -> start
        }
    }
    /**
     * Unlike getIqlabStart, this checks the character at start itself. It steps back 2 only when
     * that character is a tanwin or sukun right after a shadda, and steps back 1 in every other
     * in-range case.
     */
    fun getIqlabStart2(text: String, start: Int): Int {
        return when {
            start < 1 || start >= text.length -> start
            !isTanwin(text[start]) && text[start] != SUKUN -> safeOffset(start, -1)
            hasPreviousChar(text, start, SHADDA) -> safeOffset(start, -2)
            else -> safeOffset(start, -1)
        }
    }
    /**
     * Gives one past end, or two past when a high madda follows. At the last character the next
     * one is never read, so only the one-step result is possible there.
     */
    fun getIqlabEnd(text: String, end: Int): Int {
        if (end + 1 >= text.length) return safeOffset(end, 1)

        return if (text[end + 1] == HIGH_MADDA) safeOffset(end, 2) else safeOffset(end, 1)
    }
    /**
     * Needs two characters after start, or it returns false. It is true only for a plain or narrow
     * space followed by nun, mim, waw or ya.
     */
    private fun isFollowedByHukumTarget(text: String, start: Int): Boolean {
        if (start + 2 >= text.length) return false

        val after = text[start + 1]
        val afterAfter = text[start + 2]

        return (after == SPACE || after == SPACE_ANEH) &&
                (afterAfter == NUN || afterAfter == MIM || afterAfter == WOW || afterAfter == YA)
    }
    private fun hasPreviousChar(text: String, index: Int, target: Char): Boolean =
        index >= 1 && text[index - 1] == target

    /**
     * Clamps only at zero and has no upper bound, so a caller's result can go past text.length.
     */
    private fun safeOffset(index: Int, offset: Int): Int =
        (index + offset).coerceAtLeast(0)

    private fun isTanwin(ch: Char): Boolean = ch == FATHATAIN || ch == DAMMATAIN || ch == KASRATAIN
}
