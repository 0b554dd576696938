/*
 * Builds the color table the tajweed highlighter paints with, picking the dark or light resource
 * set from Config.MODEMALAM. Each branch returns 19 colors in one positional layout: slots 0–8 are
 * the rule colors marked below, and TajweedHighlighter.applyAll reads slots 0–7 by index, so
 * reordering either list changes which rule gets which color.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna

import android.content.Context
import androidx.core.content.ContextCompat
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R

/**
 * Stateless holder; nothing is cached, so each call resolves every resource again.
 */
object QuranColors {
    /**
     * Returns a fresh IntArray per call; the Context must resolve every color id named here, since
     * ContextCompat.getColor throws Resources.NotFoundException for an unknown id.
     */
    fun initColors(context: Context): IntArray {
        // The mode flag is read only at call time, so after it changes the array must be rebuilt
        // by calling this again before the new palette shows.
        return if (Config.MODEMALAM) {
            // Dark palette: the nine rule slots use the _dark variants of the light branch's
            // resources.
            intArrayOf(
                ContextCompat.getColor(context, R.color.color_ghunna_dark),          // index 0: ghunna
                ContextCompat.getColor(context, R.color.color_qalqala_dark),         // index 1: qalqala
                ContextCompat.getColor(context, R.color.color_iqlab_dark),           // index 2: iqlab
                ContextCompat.getColor(context, R.color.color_idgham_dark),          // index 3: idgham
                ContextCompat.getColor(context, R.color.color_idghamwo_dark),        // index 4: idghamWoGhunna
                ContextCompat.getColor(context, R.color.color_ikhfa_dark),           // index 5: ikhfa
                ContextCompat.getColor(context, R.color.color_ikhfasya_dark),        // index 6: ikhfasya
                ContextCompat.getColor(context, R.color.color_idghammistlain_dark),  // index 7: idgham mistlain
                ContextCompat.getColor(context, R.color.wakaf_color_dark),           // index 8: waqaf
                ContextCompat.getColor(context, R.color.white95_dark),
                ContextCompat.getColor(context, R.color.black_dark),
                ContextCompat.getColor(context, R.color.light_background2_dark),
                ContextCompat.getColor(context, R.color.red_),
                ContextCompat.getColor(context, R.color.red_Soft_dark),
                ContextCompat.getColor(context, R.color.red_),
                ContextCompat.getColor(context, R.color.nightmode3_dark),
                ContextCompat.getColor(context, R.color.green_dark),
                ContextCompat.getColor(context, R.color.white2),
                ContextCompat.getColor(context, R.color.textArabicLight_dark)
            )
        } else {
            // Light palette; slots 9–18 sit at the same positions as in the dark branch, so
            // index-based lookups stay aligned in both modes.
            intArrayOf(
                ContextCompat.getColor(context, R.color.color_ghunna),          // index 0: ghunna
                ContextCompat.getColor(context, R.color.color_qalqala),         // index 1: qalqala
                ContextCompat.getColor(context, R.color.color_iqlab),           // index 2: iqlab
                ContextCompat.getColor(context, R.color.color_idgham),          // index 3: idgham
                ContextCompat.getColor(context, R.color.color_idghamwo),        // index 4: idghamWoGhunna
                ContextCompat.getColor(context, R.color.color_ikhfa),           // index 5: ikhfa
                ContextCompat.getColor(context, R.color.color_ikhfasya),        // index 6: ikhfasya
                ContextCompat.getColor(context, R.color.color_idghammistlain),  // index 7: idgham mistlain
                ContextCompat.getColor(context, R.color.wakaf_color),           // index 8: waqaf
                ContextCompat.getColor(context, R.color.white95),
                ContextCompat.getColor(context, R.color.black),
                ContextCompat.getColor(context, R.color.light_background2),
                ContextCompat.getColor(context, R.color.red_),
                ContextCompat.getColor(context, R.color.red_Soft),
                ContextCompat.getColor(context, R.color.green_light),
                ContextCompat.getColor(context, R.color.nightmode3),
                ContextCompat.getColor(context, R.color.green),
                ContextCompat.getColor(context, R.color.white2),
                ContextCompat.getColor(context, R.color.textArabicLight)
            )
        }
    }
}
