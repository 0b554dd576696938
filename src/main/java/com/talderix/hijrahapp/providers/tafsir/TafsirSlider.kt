package com.talderix.hijrahapp.providers.tafsir

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R

class TafsirSlider : Fragment() {

    companion object {
        /**
         * Shared by every page. TafsirViewer fills it before the pager builds its pages.
         */
        @JvmStatic
        var DATA: Array<String> = arrayOf("ZIKIR")
        const val TITLE = "TITLE"
        const val POSITION_PAGER = "POSISI_PAGER"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        val view = inflater.inflate(R.layout.tafsir_slider, container, false)

        val isiTafsir = view.findViewById<TextView>(R.id.tafsir)
        val isiDibaca = view.findViewById<TextView>(R.id.dibaca)

        val bundle = arguments ?: return view
        val position = bundle.getInt(POSITION_PAGER)

        val titles: Array<String>
        val data: Array<String>

        val isTafsirMode = Config.isTafsir

        // The tab count in each branch must match ScreenSlidePagerAdapter.getCount, or pages and
        // titles fall out of step.
        if (isTafsirMode && Config.modequran == 3) {
            // Mode 3: 4 tabs (Terjemahan, Tafsir Ibnu Katsir, Tafsir Jalalayn, Tafsir Muyassar)
            titles = arrayOf("Terjemahan", "Tafsir Ibnu Katsir", "Tafsir Jalalayn", "Tafsir Muyassar")
            // getOrNull turns missing entries into "", so a short DATA array never throws.
            data = arrayOf(
                DATA.getOrNull(0) ?: "",
                DATA.getOrNull(1) ?: "",
                DATA.getOrNull(2) ?: "",
                DATA.getOrNull(3) ?: ""
            )
        } else if (isTafsirMode) {
            // Default Tafsir Mode (3 tabs: Ibnu Katsir, Jalalayn, Muyassar)
            titles = arrayOf("Tafsir Ibnu Katsir", "Tafsir Jalalayn", "Tafsir Muyassar")
            data = arrayOf(
                DATA.getOrNull(0) ?: "",
                DATA.getOrNull(1) ?: "",
                DATA.getOrNull(2) ?: ""
            )
        } else {
            // Single Mode (Keterangan only)
            titles = arrayOf("Keterangan")
            data = arrayOf(DATA.getOrNull(0) ?: "")
        }

        // Safeguard index
        if (position < titles.size && position < data.size) {
            isiDibaca.text = titles[position]
            isiTafsir.text = removeHtml(data[position])
        } else {
            // Fallback
            isiDibaca.text = "Keterangan"
            isiTafsir.text = "afwan, Tidak dapat memuat data. pastikan koneksi internet antum aktif.!"
        }

        return view
    }

    /**
     * A null input returns the connection message. Whole tags become a space, then a "<" with no
     * closing ">" is cut up to the newline. Then, on the line holding the first leftover ">", the
     * text up to it is removed. Both &nbsp; and &amp; also become a space.
     */
    private fun removeHtml(data: String?): String {
        return if (data != null) {
            data.replace(Regex("<(.*?)>"), " ")
                .replace(Regex("<(.*?)\\n"), " ")
                .replaceFirst(Regex("(.*?)>"), " ")
                .replace("&nbsp;", " ")
                .replace("&amp;", " ")
        } else {
            "afwan, Tidak dapat memuat data. pastikan koneksi internet antum aktif.!"
        }
    }
}
