/*
 * Builds colored SpannableString versions of Arabic verse text and forwards text-cleaning calls to
 * ArabicCleaner. getNonTajweed and getTajweed follow one recipe. They load the color array from
 * QuranColors and tint the whole text with a foreground color chosen by Config.MODEMALAM. Next,
 * WaqafHighlighter runs when Config.isWakafVisible is set. Finally, background spans are laid for
 * the last-read, aya and sajadah ranges, in that order. getTajweed also runs TajweedHighlighter
 * right after the base tint. coloringError starts from either a tajweed result or a plain
 * SpannableString and hands it to ErrorHighlighter.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import com.talderix.hijrahapp.Config
import kotlin.jvm.JvmStatic

/**
 * Façade class untuk seluruh fungsi tajweed Quran.
 */
object QuranArabicUtils {

    // ----------------------------------------------------------------------------------------
    //  ARABIC CLEANER (delegate)
    // ----------------------------------------------------------------------------------------

    @JvmStatic
    fun fixArabic(input: String, isUstmani: Boolean): String =
        ArabicCleaner.fixArabic(input, isUstmani)

    @JvmStatic
    fun fixArabicTranscribe(input: String): String =
        ArabicCleaner.fixArabicTranscribe(input)

    @JvmStatic
    fun fixArabicDzikir(input: String): String =
        ArabicCleaner.fixArabicDzikir(input)

    // ----------------------------------------------------------------------------------------
    //  TAJWEED & NON-TAJWEED
    // ----------------------------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun getNonTajweed(
        context: Context,
        input: CharSequence,
        isUstmani: Boolean,
        indexAwal: Int = -1,
        indexAkhir: Int = -1,
        indexAwalLastRead: Int = -1,
        indexAkhirLastRead: Int = -1,
        indexAwalSajadah: Int = -1,
        indexAkhirSajadah: Int = -1
    ): Spannable {

        // A fresh color array is loaded on each call and read up to index 18, so it needs at least
        // 19 entries. The -1 defaults leave each range off, and @JvmOverloads gives Java callers
        // the shorter overloads.
        val colors = QuranColors.initColors(context)
        val spannable = SpannableString(input)

        // tint default
        val baseColor = if (Config.MODEMALAM) colors[17] else colors[18]
        spannable.setSpan(ForegroundColorSpan(baseColor), 0, input.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Waqaf
        if (Config.isWakafVisible) {
            WaqafHighlighter.apply(spannable, input.toString(), colors)
        }

        // highlight aya terakhir dibaca
        if (indexAwalLastRead >= 0 && indexAkhirLastRead > indexAwalLastRead) {
            // Each range is painted only when its start is non-negative and its end is past its
            // start; for example, 10 and 25 paint [10,25). An end beyond input.length still makes
            // setSpan throw.
            spannable.setSpan(
                BackgroundColorSpan(colors[14]),
                indexAwalLastRead, indexAkhirLastRead,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // highlight awal/akhir aya
        if (indexAwal >= 0 && indexAkhir > indexAwal) {
            val hiColor =
                if (Config.MODEMALAM) colors[12]
                else colors[11]

            spannable.setSpan(BackgroundColorSpan(hiColor), indexAwal, indexAkhir, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // sajadah
        if (indexAwalSajadah >= 0 && indexAkhirSajadah > indexAwalSajadah) {
            spannable.setSpan(
                BackgroundColorSpan(colors[4]),
                indexAwalSajadah, indexAkhirSajadah,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannable
    }

    /**
     * Same steps and range rules as getNonTajweed. TajweedHighlighter runs before the waqaf and
     * range spans, so those spans are added after the tajweed spans.
     */
    @JvmStatic
    @JvmOverloads
    fun getTajweed(
        context: Context,
        input: CharSequence,
        isUstmani: Boolean,
        indexAwal: Int = -1,
        indexAkhir: Int = -1,
        indexAwalLastRead: Int = -1,
        indexAkhirLastRead: Int = -1,
        indexAwalSajadah: Int = -1,
        indexAkhirSajadah: Int = -1
    ): Spannable {

        val colors = QuranColors.initColors(context)
        val spannable = SpannableString(input)

        // warna teks default
        val baseColor = if (Config.MODEMALAM) colors[17] else colors[18]
        spannable.setSpan(ForegroundColorSpan(baseColor), 0, input.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // highlight tajwid (delegate ke TajweedHighlighter)
        TajweedHighlighter.applyAll(spannable, input.toString(), isUstmani, colors)

        // Waqaf
        if (Config.isWakafVisible) {
            WaqafHighlighter.apply(spannable, input.toString(), colors)
        }

        // aya terakhir dibaca
        if (indexAwalLastRead >= 0 && indexAkhirLastRead > indexAwalLastRead) {
            spannable.setSpan(
                BackgroundColorSpan(colors[14]),
                indexAwalLastRead, indexAkhirLastRead,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // awal/akhir aya
        if (indexAwal >= 0 && indexAkhir > indexAwal) {
            val hiColor =
                if (Config.MODEMALAM) colors[12]
                else colors[11]

            spannable.setSpan(BackgroundColorSpan(hiColor), indexAwal, indexAkhir, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // sajadah
        if (indexAwalSajadah >= 0 && indexAkhirSajadah > indexAwalSajadah) {
            spannable.setSpan(
                BackgroundColorSpan(colors[4]),
                indexAwalSajadah, indexAkhirSajadah,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannable
    }

    // ----------------------------------------------------------------------------------------
    //  ERROR HIGHLIGHTING (delegate ke ErrorHighlighter)
    // ----------------------------------------------------------------------------------------

    @JvmStatic
    fun coloringError(
        context: Context,
        isUstmani: Boolean,
        isTajwid: Boolean,
        isTranscribe: Boolean,
        input: String,
        correctWords: List<String>,
        size: Int
    ): Spannable {

        // This array feeds ErrorHighlighter only; getTajweed loads its own, so the tajweed branch
        // loads colors twice.
        val colors = QuranColors.initColors(context)

        // tajwid atau non-tajwid
        val spannable: Spannable =
            if (isTajwid)
                // Only the defaults are passed, so no last-read, aya or sajadah range is painted.
                // The non-tajweed branch gets no base foreground tint either.
                getTajweed(context, input, isUstmani)
            else
                SpannableString(input)

        // apply error highlighter
        ErrorHighlighter.highlightErrors(spannable, correctWords, size, isTranscribe, colors)

        // size is passed through unchanged, so it must not exceed input.length.
        return spannable
    }
}
