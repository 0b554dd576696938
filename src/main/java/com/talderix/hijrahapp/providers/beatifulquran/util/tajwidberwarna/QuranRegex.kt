/*
 * Holds the compiled regular expressions that find tajweed rule sites in Arabic Quran text, built
 * from single-character constants for letters, vowel marks, sukun forms, stop signs and spacing.
 * Most patterns share one shape: a trigger letter or tanween, optional sukun-like marks, an
 * optional stop sign and space, then the letter class that decides the rule. TajweedHighlighter
 * runs each pattern over a plain string and colors the matched offsets.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna

import java.util.regex.Pattern

object QuranRegex {
    private const val ALIF_HAMZA = 'ا'
    private const val BA = 'ب'
    private const val TA = 'ت'
    private const val THA = 'ث'
    private const val ZIM = 'ج'
    private const val DOAD = 'ض'
    private const val SEEN = 'س'
    private const val TOA = 'ط'

    private const val ANOTHER_YA = 'ي'
    private const val EMPTY_YA = 'ا'
    private const val EMPTY_ALIF = 'ى'
    private const val MIM = 'م'
    private const val NUN = 'ن'
    private const val WOW = 'و'
    private const val SHADDA = 'ّ'

    private const val FATHATAIN = 'ً'
    private const val DAMMATAIN = 'ٌ'
    private const val KASRATAIN = 'ٍ'
    private const val SPACE_ANEH = '\u2005'

    private const val FATHAH = 'َ'
    private const val DAMMA = 'ُ'
    private const val KASRA = 'ِ'

    private const val SUKUN = 'ْ'
    private const val CURVY_SUKUN = 'ۡ'

    private const val SHIN = 'ش'
    private const val SOAD = 'ص'
    private const val KAF = 'ك'
    private const val QAF = 'ق'
    private const val DAL = 'د'
    private const val ZAAL = 'ذ'
    private const val RA = 'ر'

    private const val ZHA = 'ز'
    private const val FA = 'ف'
    private const val ZOA = 'ظ'
    private const val INDOPAK_KAF = 'ک'
    private const val LAM = 'ل'

    private const val HIGH_MEEM = 'ۢ'
    private const val LOW_MEEM = 'ۭ'

    private const val SPACE = ' '
    private const val SPACE2 = ' '

    /**
     * Used only inside character classes, so it matches any single one of these stop signs, never
     * the sequence as a whole.
     */
    private const val UTHMANI_STOP_SIGNS = "\u06db\u06da\u06d7\u06d6\u06d9\u06dc\u06d8"
    private const val STOP_SIGN_THREE_DOTS = '\u06db'
    private const val STOP_SIGN_ZIM = 'ۚ'
    private const val STOP_SIGN_QAF_LAM = 'ۗ'
    private const val STOP_SIGN_SOAD_LAM = 'ۖ'
    private const val STOP_SIGN_LAM = 'ۙ'
    private const val STOP_SIGN_HIGH_SEEN = 'ۜ'
    private const val STOP_SIGN_MIM = 'ۘ'

    private const val TATWEEL = 'ـ'

    /**
     * Nun or mim directly followed by shadda, a two-character match. Patterns are compiled once
     * when the object is first used, and Pattern is immutable, so these shared instances can back
     * any number of matchers.
     */
    val GUNNAH_PATTERN: Pattern = Pattern.compile("[$NUN$MIM]$SHADDA")

    val IQLAB_PATTERN_1: Pattern = Pattern.compile(
        "[$HIGH_MEEM$LOW_MEEM]$TATWEEL?[$SUKUN$CURVY_SUKUN$EMPTY_YA$EMPTY_ALIF]?$SPACE_ANEH?[$UTHMANI_STOP_SIGNS]?[$SPACE$SPACE_ANEH]?$TATWEEL?$BA")

    val IQLAB_PATTERN_2: Pattern = Pattern.compile(
        "[${SHADDA}]?[$FATHATAIN$DAMMATAIN$KASRATAIN][$SUKUN$CURVY_SUKUN$EMPTY_YA$EMPTY_ALIF]?$SPACE_ANEH?[$UTHMANI_STOP_SIGNS]?[$SPACE$SPACE_ANEH]?$BA")

    /**
     * A bare nun then ba; the highlighter starts its span one character past this match.
     */
    val IQLAB_PATTERN_3: Pattern = Pattern.compile(
        "[$NUN][$SUKUN$CURVY_SUKUN$EMPTY_YA$EMPTY_ALIF]?$SPACE_ANEH?[$UTHMANI_STOP_SIGNS]?[$SPACE$SPACE_ANEH]?$BA")

    /**
     * Nun or tanween before one of nun, mim, ya or waw; the trailing shadda is optional, so both
     * doubled and plain forms match.
     */
    val IDGHAM_PATTERN: Pattern = Pattern.compile(
        "[$NUN$FATHATAIN$DAMMATAIN$KASRATAIN][$SUKUN$CURVY_SUKUN$EMPTY_YA$EMPTY_ALIF]?$SPACE_ANEH?[$UTHMANI_STOP_SIGNS]?[$SPACE$SPACE_ANEH]?[$NUN$MIM$ANOTHER_YA$WOW]$SHADDA?")

    val IDGHAM_WO_GUNNAH_PATTERN: Pattern = Pattern.compile(
        "[$NUN$KASRATAIN$FATHATAIN$DAMMATAIN]$TATWEEL?[$SUKUN$CURVY_SUKUN$EMPTY_YA$EMPTY_ALIF]?$SPACE_ANEH?[$UTHMANI_STOP_SIGNS]?[$SPACE$SPACE_ANEH]?[$RA$LAM]")

    val IKHFA_PATTERN: Pattern = Pattern.compile(
        "[$NUN$KASRATAIN$FATHATAIN$DAMMATAIN][$SUKUN$CURVY_SUKUN$EMPTY_YA$EMPTY_ALIF]?$TATWEEL?$EMPTY_YA?[$SPACE$SPACE_ANEH]?[$UTHMANI_STOP_SIGNS]?[$SPACE$SPACE_ANEH]?[$SOAD$ZAAL$THA$KAF$ZIM$SHIN$QAF$SEEN$DAL$TOA$ZHA$FA$TA$DOAD$ZOA$INDOPAK_KAF]")

    /**
     * Unlike the other patterns, the gap before ba is only an optional literal space, with no stop
     * sign or tatweel allowed.
     */
    val IKHFA_SYA_PATTERN: Pattern = Pattern.compile("[$MIM][$SUKUN$CURVY_SUKUN]? ?$BA")

    /**
     * The space between the two mims is required, so a mim pair inside one word does not match.
     */
    val IDGHAM_MIMI_PATTERN: Pattern = Pattern.compile(
        "[$MIM][$UTHMANI_STOP_SIGNS$SUKUN$CURVY_SUKUN]? $MIM")

    // Qalqalah letter followed by a sukun, or near the end of the text
    val QALQALAH_PATTERN: Pattern = Pattern.compile(
        "[$QAF$TOA$BA$ZIM$DAL](${SUKUN}|$CURVY_SUKUN|[^$TA_MARBUTA]?[^$EMPTY_ALIF$EMPTY_YA]?[^$EMPTY_YA]$)")

    /**
     * Declared after its use in QALQALAH_PATTERN, which works because a const val is inlined at
     * compile time rather than read during object initialization.
     */
    private const val TA_MARBUTA = 'ه'
}
