/*
 * Shows dictionary search results in a list and marks the searched text inside each row.
 * Arabic-query rows get a background colour over every match, found with a pattern that tolerates
 * marks between the letters. Other rows get the first case-insensitive match of the query in the
 * Indonesian text set in bold. Tapping a row opens a dialog that copies the Arabic text, the
 * Indonesian text or both, or saves the pair to the favourites database.
 */
package com.talderix.hijrahapp.providers.kamus

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import java.util.regex.Pattern

class KamusAdapter(
    private val context: Context,
    private val layout: Int,
    private val listVocab: List<KamusVariabel>,
    private val query: String
) : ArrayAdapter<KamusVariabel>(context, layout, listVocab) {

    /**
     * The seven mark characters are joined into one string so they can sit inside a regex
     * character class.
     */
    private val harakat: String = listOf(
        '\u064B', '\u064E', '\u064F', '\u0650', '\u064D', '\u064C', '\u0652'
    ).joinToString("")

    /**
     * Replaced with a newly opened adapter on every save.
     */
    private var mDbHelper: FavDbAdapter? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new view is inflated only when there is no recycled one, and the cast means the
        // adapter needs an Activity context.
        val view = convertView ?: (context as Activity)
            .layoutInflater.inflate(layout, parent, false)

        // The holder and the Arabic typeface are set up once per inflated view and kept in its
        // tag, so recycled views skip the lookups.
        val holder = (view.tag as? KamusHolder) ?: KamusHolder().also {
            it.arabic = view.findViewById(R.id.arabic)
            it.indonesia = view.findViewById(R.id.indonesia)
            it.arabic.typeface = (context.applicationContext as App).faceIndopak
            view.tag = it
        }

        // Set background selang-seling / mode malam
        val bgRes = when {
            // Night mode and row parity pick one of four drawables, so odd and even rows alternate
            // in both modes.
            Config.MODEMALAM && position % 2 == 1 -> R.drawable.bg_list_dark
            Config.MODEMALAM -> R.drawable.bg_list_alternate_dark
            position % 2 == 1 -> R.drawable.quran_sura_item_bg3
            else -> R.drawable.quran_sura_item_bg2
        }
        view.background = ContextCompat.getDrawable(context, bgRes)

        val vocab = listVocab[position]
        if (vocab.arabic.isNotEmpty()) {
            if (vocab.isArabic) {
                // The query is stripped of marks first, so each remaining character is a base
                // letter in the pattern, quoted so that a bracket or dot in it matches itself.
                val arabicNormalized = ArabicNormalizer(query).output
                val span = SpannableStringBuilder(vocab.arabic)

                // Build pattern utk highlight, mengakomodasi harakat, tasydid, dll.
                val pattern = arabicNormalized.indices.joinToString("") { i ->
                    "${Pattern.quote(arabicNormalized[i].toString())}[\u0651]?[$harakat]?"
                }

                val matcher = Pattern.compile(pattern).matcher(vocab.arabic)
                while (matcher.find()) {
                    val color = if (Config.MODEMALAM)
                        Color.argb(255, 197, 31, 93)
                    else
                        Color.argb(255, 255, 255, 153)

                    span.setSpan(
                        BackgroundColorSpan(color),
                        matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                holder.indonesia.text = vocab.indonesia
                holder.arabic.text = span
            } else {
                // Only the first occurrence is bolded; for "Buku" and query "bu", start is 0 and
                // end is 2, and when nothing matches start is -1 and the guard skips the span.
                val start = vocab.indonesia.indexOf(query, 0, ignoreCase = true)
                val end = start + query.length

                val span = SpannableStringBuilder(vocab.indonesia)
                if (start >= 0 && end <= vocab.indonesia.length) {
                    span.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                holder.indonesia.text = span
                holder.arabic.text = vocab.arabic
            }

            // Click untuk copy/share
            view.setOnClickListener {
                // The values are captured per bind, so a recycled view always shares its current
                // entry.
                doShare(vocab.arabic, vocab.indonesia)
            }
        }

        return view
    }

    /** Dialog aksi: salin atau simpan hasil */
    private fun doShare(arabic: String, indonesia: String) {
        // The order of these labels fixes the index values handled in the when below.
        val items = arrayOf<CharSequence>(
            "Salin Arabic",
            "Salin Indonesia",
            "Salin Arabic & Indonesia",
            "Simpan"
        )

        AlertDialog.Builder(context)
            .setItems(items) { _, which ->
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = when (which) {
                    0 -> ClipData.newPlainText("arabic", arabic)
                    1 -> ClipData.newPlainText("indonesia", indonesia)
                    2 -> ClipData.newPlainText("both", "$arabic\n$indonesia")
                    // Saving stores the Arabic and Indonesian text separated by a blank line, and
                    // returns before the clipboard and the copy toast.
                    3 -> {
                        simpan("$arabic\n\n$indonesia")
                        return@setItems
                    }
                    else -> return@setItems
                }
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "text disalin", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /** Simpan ke database favorit */
    private fun simpan(text: String) {
        mDbHelper = FavDbAdapter(context).apply { open() }
        // A true result from checkEvent leads to adding the entry; a false one shows the duplicate
        // message instead.
        if (mDbHelper!!.checkEvent(text, "", "kamus")) {
            mDbHelper!!.addFavorite(text, "", "kamus")
            Toast.makeText(
                context,
                context.getString(R.string.favorite_success),
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.favorite_duplicate),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** View holder */
    class KamusHolder {
        lateinit var arabic: TextView
        lateinit var indonesia: TextView
    }

    /** Normalizer untuk teks Arab */
    class ArabicNormalizer(input: String) {
        /**
         * Removes the 17 characters that KamusDatabase's normalizer strips plus ten more, in one
         * regex pass.
         */
        val output: String = Regex(
            "[\u064B\u064C\u064D\u064E\u064F\u0650\u0670\u0653\u0671\uFE7F\u0651\u0626\u0624\u0625\u0623\u0621\u0652\u06DA\u06D9\u06DC\u06D8\u06DB\u06D6\u06A9\u06E4\u06D7\u066A]"
        ).replace(input, "")
    }
}
