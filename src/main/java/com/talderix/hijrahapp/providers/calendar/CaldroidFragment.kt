/*
 * Builds a month view in code. onCreateDialog creates the header and the grid, then fill writes
 * the title and rebuilds every day row from shown, which holds the first of the displayed month.
 * The arrow buttons call move, which shifts shown and fills again. Each fill reads the Hijri
 * offset anew, so a changed setting shows on the next move.
 */
package com.talderix.hijrahapp.providers.calendar

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Month calendar dialog: a grid of the Gregorian days of the month, each with its Hijri day
 * below, and the Hijri months it spans in the title. It opens on the current month; the arrows
 * move a month back or forward. The Hijri offset is the app's setting, as in the drawer header.
 */
class CaldroidFragment : DialogFragment() {

    /**
     * Kept on day 1 because fill takes it as the month's first day when it counts the blank
     * leading cells.
     */
    private val shown: Calendar = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
    private lateinit var title: TextView
    private lateinit var grid: LinearLayout

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 12 dp converted to pixels.
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        title = TextView(context).apply {
            gravity = Gravity.CENTER
            setTypeface(null, Typeface.BOLD)
        }
        header.addView(Button(context).apply { text = "<"; setOnClickListener { move(-1) } })
        header.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(Button(context).apply { text = ">"; setOnClickListener { move(1) } })
        root.addView(header)
        grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(grid)
        // Runs only after title and grid are assigned, because fill writes to both.
        fill()
        return AlertDialog.Builder(context).setView(root).setPositiveButton("Tutup", null).create()
    }

    private fun move(months: Int) {
        shown.add(Calendar.MONTH, months)
        fill()
    }

    private fun hijriOffset(): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // A setting of 9 means the manual "hijridate" offset is used; 9 is also the default and
        // the fallback for unparsable text. Any other value, such as "1", is the offset itself.
        val setting = prefs.getString("hijridatesetting", "9")?.toIntOrNull() ?: 9
        return if (setting == 9) prefs.getInt("hijridate", 0) else setting
    }

    private fun fill() {
        val context = requireContext()
        val offset = hijriOffset()
        val today = Calendar.getInstance()
        // A clone, so shown stays on the 1st while last moves to the month's final day.
        val last = (shown.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }
        val firstHijri = HijriCalendarDate.getSimpleDateMonth2(shown, offset)
        val lastHijri = HijriCalendarDate.getSimpleDateMonth2(last, offset)
        // A month that starts in Sya'ban and ends in Ramadhan shows "Sya'ban - Ramadhan"; the year
        // comes from the last day only.
        val hijriMonths = if (firstHijri == lastHijri) firstHijri else "$firstHijri - $lastHijri"
        title.text = "${SimpleDateFormat("MMMM yyyy", Locale("id")).format(shown.time)}\n" +
                "$hijriMonths ${HijriCalendarDate.getSimpleDateYear(last, offset)} H"

        grid.removeAllViews()
        val week = LinearLayout(context)
        DAY_NAMES.forEach { week.addView(cell(it, false), cellParams()) }
        grid.addView(week)

        val day = shown.clone() as Calendar
        // Rows start on Sunday; blank cells fill the days before the 1st.
        val leading = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
        val daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH)
        var row = LinearLayout(context)
        // A month starting on a Wednesday gives DAY_OF_WEEK 4, so 4 - 1 = 3 blank cells.
        repeat(leading) { row.addView(cell("", false), cellParams()) }
        for (d in 1..daysInMonth) {
            day.set(Calendar.DAY_OF_MONTH, d)
            val text = SpannableString("$d\n${HijriCalendarDate.getSimpleDateDay(day, offset)}").apply {
                // The smaller span starts after the Gregorian digits and the newline: for day 12
                // it covers index 3 to the end, which is the Hijri day.
                setSpan(RelativeSizeSpan(0.7f), d.toString().length + 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            val isToday = day.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                    day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
            row.addView(cell(text, isToday), cellParams())
            // Each row closes at seven cells, one per DAY_NAMES column.
            if (row.childCount == 7) {
                grid.addView(row)
                row = LinearLayout(context)
            }
        }
        if (row.childCount > 0) {
            // The last partial row is padded with blanks so its weighted cells keep the same width
            // as the cells of full rows.
            while (row.childCount < 7) row.addView(cell("", false), cellParams())
            grid.addView(row)
        }
    }

    private fun cell(text: CharSequence, highlighted: Boolean) = TextView(requireContext()).apply {
        this.text = text
        gravity = Gravity.CENTER
        setPadding(0, 8, 0, 8)
        if (highlighted) setTypeface(null, Typeface.BOLD)
        // A translucent green marks today.
        if (highlighted) setBackgroundColor(0x3300A86B)
    }

    /**
     * Zero width with weight 1 splits each row into equal columns.
     */
    private fun cellParams() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

    private companion object {
        // Sunday comes first, matching the leading-blank count in fill.
        val DAY_NAMES = arrayOf("Ahd", "Sen", "Sel", "Rab", "Kam", "Jum", "Sab")
    }
}
