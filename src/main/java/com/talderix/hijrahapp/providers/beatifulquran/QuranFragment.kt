/*
 * onCreate turns the arguments into rows, the list of sura:aya marks the page shows. In SURA mode
 * that is every aya of one sura; otherwise it is every aya from the start of the mark holding
 * SURA:AYA up to the start of the next mark. onCreateView builds the ListView over those rows
 * through AyaAdapter and scrolls to the opening aya. How each row is highlighted depends on the
 * companion's suraplaying and ayatplaying, on Config flags and on the last-read preferences. A
 * change to any of these shows only after the adapter is notified, as getlistview, refresh and the
 * dialog actions do.
 */
package com.talderix.hijrahapp.providers.beatifulquran

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.beatifulquran.model.MetaData
import com.talderix.hijrahapp.providers.beatifulquran.model.Paging
import com.talderix.hijrahapp.providers.beatifulquran.util.AyatQuranBuilder
import com.talderix.hijrahapp.providers.beatifulquran.util.BitmapHelperQuran
import com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna.QuranArabicUtils
import com.talderix.hijrahapp.providers.tafsir.TafsirViewer

/**
 * One page of the viewer: the ayas of a sura, page, juz or hizb quarter (argument PAGING 1 to 4)
 * with tajweed colouring and the Indonesian meaning, opened at SURA:AYA. A tap on an aya offers
 * murattal, tafsir, last-read mark, bookmark, the recitation check and sharing (as text or as the
 * picture BitmapHelperQuran makes); the activity reports back
 * through getlistview, refresh and isProgressBarRunning.
 */
class QuranFragment : Fragment() {
    /**
     * PAGING code read in onCreate; Paging.SURA is used when the argument is absent.
     */
    private var paging = Paging.SURA
    /**
     * The aya the page was opened at; startRow finds its row.
     */
    private var startSura = 1
    private var startAya = 1
    /**
     * One entry per aya row. List header views are not in it, so ListView positions are shifted by
     * headerViewsCount before indexing.
     */
    private var rows = listOf<MetaData.Mark>()
    /**
     * Non-null only between onCreateView and onDestroyView, which is why every use checks it.
     */
    private var list: ListView? = null
    private var progress: ProgressBar? = null
    private val adapter = AyaAdapter()

    /** The aya at the top of the list, or the one the page was opened at. */
    val currentPosition: MetaData.Mark
        get() {
            val lv = list
            // Before the view exists, the opening aya's row is used; afterwards the first visible
            // row, less the headers. Example: with the SURA header at the top,
            // firstVisiblePosition 0 gives -1, which is clamped to row 0.
            val i = if (lv == null) startRow() else lv.firstVisiblePosition - lv.headerViewsCount
            // An index past the end of rows falls back to 1:1; otherwise a new Mark with the row's
            // values is returned.
            val mark = rows.getOrNull(i.coerceAtLeast(0)) ?: return MetaData.Mark(1, 1)
            return MetaData.Mark(mark.sura, mark.aya)
        }

    /** Rows of the list, the sura header of paging mode 1 included. */
    val listviewCount: Int
        get() = list?.count ?: rows.size

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments give sura 1, aya 1 in SURA mode.
        val args = arguments ?: Bundle()
        paging = args.getInt("PAGING", Paging.SURA)
        val meta = App.app.metaData
        val sura = args.getInt("SURA", 1)
        val aya = args.getInt("AYA", 1)
        rows = if (paging == Paging.SURA) {
            (1..meta.getSura(sura).ayas).map { MetaData.Mark(sura, it) }
        } else {
            // From the start of the mark holding sura:aya up to the start of the next one.
            val n = meta.find(paging, sura, aya)
            val first = meta.getMarkStart(paging, n) ?: MetaData.Mark(sura, aya)
            // Null for the last mark, in which case the loop runs to the end of the last sura.
            val next = meta.getMarkStart(paging, n + 1)
            val marks = ArrayList<MetaData.Mark>()
            var s = first.sura
            var a = first.aya
            // Walks aya by aya up to, not including, the next mark's start. Example: a mark
            // starting at 2:142 with the next at 2:253 gives 2:142 through 2:252.
            while (s <= meta.suraCount && !(next != null && s == next.sura && a == next.aya)) {
                marks.add(MetaData.Mark(s, a))
                // a is advanced before the comparison, so stepping past the last aya of sura s
                // moves to aya 1 of sura s + 1.
                if (++a > meta.getSura(s).ayas) { s++; a = 1 }
            }
            marks
        }
        startSura = sura
        startAya = aya
    }

    /**
     * -1 when the opening aya is not on this page; callers clamp it to 0.
     */
    private fun startRow() = rows.indexOfFirst { it.sura == startSura && it.aya == startAya }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.quran_fragment, container, false)
        val lv = view.findViewById<ListView>(R.id.quranList)
        progress = view.findViewById(R.id.quranProgress)
        // Only SURA pages get the list header; on other pages AyaAdapter shows a sura title above
        // each aya 1 instead.
        if (paging == Paging.SURA) {
            val sura = rows.first().sura
            val header = TextView(requireContext())
            header.gravity = Gravity.CENTER
            header.setPadding(16, 24, 16, 24)
            header.textSize = 20f
            // Sura 9 has no bismillah, and in sura 1 it is the first aya.
            header.text = "QS. " + App.getSuraName(sura) +
                    if (sura != 1 && sura != 9) "\n\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u0651\u064e\u0647\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650" else ""
            // Added as not selectable, so taps on it are not treated as aya rows, but it still
            // counts in headerViewsCount.
            lv.addHeaderView(header, null, false)
        }
        lv.adapter = adapter
        // Positions include the header, so they are shifted back before indexing; a position
        // outside rows does nothing.
        lv.setOnItemClickListener { _, _, position, _ -> rows.getOrNull(position - lv.headerViewsCount)?.let { showActions(it) } }
        // A page that does not hold the opening aya opens at its first row.
        lv.setSelection(startRow().coerceAtLeast(0) + lv.headerViewsCount)
        list = lv
        // The progress bar starts out showing whether a recitation check is running.
        isProgressBarRunning(Config.quranAi)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that calls from the activity after the view is gone touch no old views.
        list = null
        progress = null
    }

    /** Marks sura:aya as the aya being played or checked, and scrolls to it on this page. */
    fun getlistview(sura: Int, aya: Int) {
        // Stored in the companion, so every page's adapter highlights the same aya; redrawing all
        // rows also clears the previous highlight.
        suraplaying = sura
        ayatplaying = aya
        adapter.notifyDataSetChanged()
        val i = rows.indexOfFirst { it.sura == sura && it.aya == aya }
        val lv = list
        // Scrolls only when the aya is on this page.
        if (i >= 0 && lv != null) lv.setSelection(i + lv.headerViewsCount)
    }

    /** Draws the rows again, e.g. after a new recitation result. */
    fun refresh() {
        adapter.notifyDataSetChanged()
    }

    fun isProgressBarRunning(running: Boolean) {
        progress?.visibility = if (running) View.VISIBLE else View.GONE
    }

    private fun showActions(mark: MetaData.Mark) {
        // The host activity must be a ViewerActivity for this cast to succeed.
        val viewer = requireActivity() as ViewerActivity
        val context = requireContext()
        val name = "QS. " + App.getSuraName(mark.sura) + ": Ayat " + mark.aya
        // Each label's index is the which value handled below, so this order and the when branches
        // must stay in step.
        val items = arrayOf(
            "Putar murattal", "Hentikan murattal", "Tafsir", "Tandai terakhir dibaca", "Bookmark",
            if (Config.quranAi) "Berhenti menyimak" else "Simak bacaan", "Bagikan teks", "Bagikan gambar"
        )
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val isUstmani = prefs.getBoolean("isustmani", false)
        // The script and meaning are read when the dialog opens, and both share actions use these
        // values.
        val arabic = arabicOf(mark, isUstmani)
        val arti = App.app.qarti.getArti(mark.sura, mark.aya)
        AlertDialog.Builder(context).setTitle(name).setItems(items) { _, which ->
            when (which) {
                0 -> {
                    // A repeated range starts again from here (the bounds are one below the numbers).
                    Config.U_M_DARI1 = mark.sura - 1
                    Config.U_M_DARI2 = mark.aya - 1
                    // Any playing audio stops first. An aya 1 outside sura 1 goes through
                    // playAudioBismillah; every other aya goes straight to checkFileAndPlay.
                    ViewerActivity.killMediaPlayer()
                    if (mark.aya == 1 && mark.sura != 1) viewer.playAudioBismillah(context, mark.sura)
                    else viewer.checkFileAndPlay(context, mark.sura, mark.aya)
                }
                1 -> ViewerActivity.killMediaPlayer()
                2 -> {
                    val tafsir = App.app.qarti.getTafsir(mark.sura, mark.aya)
                    // A blank tafsir shows a toast instead of opening the viewer.
                    if (tafsir.isBlank()) {
                        Toast.makeText(context, "Tafsir tidak tersedia", Toast.LENGTH_SHORT).show()
                    } else {
                        Config.isTafsir = false
                        HolderActivity.startActivity(context, TafsirViewer::class.java, "Tafsir $name", arrayOf(tafsir, tafsir, tafsir))
                    }
                }
                3 -> {
                    // Uses the same prefSura and prefAya keys that AyaAdapter compares against, so
                    // the notify below moves the last-read highlight; prefDate stores the time in
                    // epoch milliseconds.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt("prefSura", mark.sura).putInt("prefAya", mark.aya)
                        .putLong("prefDate", System.currentTimeMillis()).apply()
                    adapter.notifyDataSetChanged()
                    Toast.makeText(context, "$name ditandai terakhir dibaca", Toast.LENGTH_SHORT).show()
                }
                // BookmarkFragment.add returns false for an aya already bookmarked, which picks
                // the second message.
                4 -> Toast.makeText(
                    context,
                    if (BookmarkFragment.add(context, mark.sura, mark.aya)) "$name ditambahkan ke Bookmark" else "$name sudah ada di Bookmark",
                    Toast.LENGTH_SHORT
                ).show()
                // The label and the action both follow Config.quranAi. While a check runs, this
                // stops the recognizer; otherwise it starts one for this aya, then sets the
                // progress bar from the flag's value after that start.
                5 -> if (Config.quranAi) {
                    ViewerActivity.stopSpeechRecognizer()
                } else {
                    viewer.startSpeechRecognizer(context, mark.sura, mark.aya)
                    isProgressBarRunning(Config.quranAi)
                }
                6 -> startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "$arabic\n\n$arti\n\n($name)"), "Bagikan ayat"))
                7 -> {
                    val ayat = AyatQuranBuilder.getInstance().apply {
                        ayatArabic = arabic
                        ayatIndonesian = arti
                        surahName = App.getSuraName(mark.sura) + " Ayat " + mark.aya
                    }.build()
                    // The picture is built, saved and shared only inside the callback. The stream
                    // goes out with read permission granted to the receiving app.
                    BitmapHelperQuran.requestPermissionWritePublicStorage(context) {
                        val uri = BitmapHelperQuran.saveBitmap(BitmapHelperQuran.loadBitmapFromView(ayat, context, prefs, isUstmani), context)
                        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/jpeg")
                            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Bagikan ayat"))
                    }
                }
            }
        }.show()
    }

    /** The aya in the script the settings pick. */
    private fun arabicOf(mark: MetaData.Mark, isUstmani: Boolean): String =
        if (isUstmani) App.app.qUstmani.getUstmani(mark.sura, mark.aya) else App.app.qIndopack.get(mark.sura, mark.aya)

    /**
     * Reads the enclosing fragment's rows and paging; positions here exclude the list header.
     */
    private inner class AyaAdapter : BaseAdapter() {
        override fun getCount() = rows.size

        override fun getItem(position: Int): Any = rows[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled row keeps the state of the aya it last showed, so every property below is
            // set on each call, including both branches of each visibility.
            val view = convertView ?: layoutInflater.inflate(R.layout.quran_aya_row, parent, false)
            val mark = rows[position]
            val context = view.context
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val isUstmani = prefs.getBoolean("isustmani", false)
            val app = App.app

            val title = view.findViewById<TextView>(R.id.suraTitle)
            // Outside SURA mode a page can cross suras, so a title shows above each aya 1.
            title.visibility = if (paging != Paging.SURA && mark.aya == 1) View.VISIBLE else View.GONE
            title.text = "QS. " + App.getSuraName(mark.sura)
            view.findViewById<TextView>(R.id.ayaNumber).text = mark.sura.toString() + ":" + mark.aya

            // The text and font follow the script setting; "fontquran" 0 and 2 pick the Indopak fonts.
            val text = QuranArabicUtils.fixArabic(arabicOf(mark, isUstmani), isUstmani)
            val arabic = view.findViewById<TextView>(R.id.ayaArabic)
            // The preference is a string, and a missing or non-numeric value counts as 3. Example:
            // "2" gives faceIndopak2, and "3" gives faceUthmani in Ustmani script and faceIndopak
            // otherwise. A null face falls back to the default typeface.
            arabic.typeface = when (prefs.getString("fontquran", "3")?.toIntOrNull() ?: 3) {
                0 -> app.faceIndopak
                2 -> app.faceIndopak2
                else -> if (isUstmani) app.faceUthmani else app.faceIndopak
            } ?: Typeface.DEFAULT
            val playing = mark.sura == suraplaying && mark.aya == ayatplaying
            // The default 0 matches no sura or aya number, so with no last-read mark stored
            // nothing gets this highlight.
            val lastRead = mark.sura == prefs.getInt("prefSura", 0) && mark.aya == prefs.getInt("prefAya", 0)
            // Each highlight is passed either as the whole aya, 0 to text.length, or as -1 and -1
            // when off.
            arabic.text = QuranArabicUtils.getTajweed(
                context, text, isUstmani,
                if (playing) 0 else -1, if (playing) text.length else -1,
                if (lastRead) 0 else -1, if (lastRead) text.length else -1
            )

            // What the recognizer heard for the aya being checked: red when it does not match the
            // aya, green while it matches so far.
            val heard = view.findViewById<TextView>(R.id.ayaTranscribe)
            val transcribe = Config.TransCribe ?: ""
            // Shown only on the highlighted aya while a check runs, with quranAiError 1 and
            // something heard. Every other case hides the view, which a recycled row needs.
            if (playing && Config.quranAi && Config.quranAiError == 1 && transcribe.isNotEmpty()) {
                heard.visibility = View.VISIBLE
                heard.text = QuranArabicUtils.coloringError(context, isUstmani, false, true, transcribe, emptyList(), transcribe.length)
            } else {
                heard.visibility = View.GONE
            }

            // The meaning comes from the same source as the one shared by the dialog actions.
            view.findViewById<TextView>(R.id.ayaTranslation).text = app.qarti.getArti(mark.sura, mark.aya)
            return view
        }
    }

    companion object {
        /** The aya last played or checked; every page highlights it. */
        @JvmField
        var suraplaying = 0

        @JvmField
        var ayatplaying = 0
    }
}
