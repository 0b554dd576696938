/*
 * Feeds an ExpandableListView from a fixed list of sura groups, each holding its matching ayat as
 * children. A group row shows either a plain sura label or the sura with its hit count. A child
 * row shows the aya number and its meaning, with each keyword hit coloured. A child click reads
 * the paging setting at that moment and starts ViewerActivity at the tapped sura and aya.
 */
package com.talderix.hijrahapp.providers.beatifulquran

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.beatifulquran.util.ListChildQuran
import com.talderix.hijrahapp.providers.beatifulquran.util.ListGroupQuran

/**
 * Results of the translation search: one group per sura, one child per aya whose meaning holds the
 * keyword (highlighted). A group without children is a sura-name match, opened by the fragment's
 * group click. A child opens the viewer at its aya in the paging mode the user chose.
 */
class SearchAdapter(
    private val context: Context,
    private val groups: ArrayList<ListGroupQuran>,
    private val keyword: String
) : BaseExpandableListAdapter() {
    /**
     * Built once from the adapter's context and reused for every row it inflates.
     */
    private val inflater = LayoutInflater.from(context)

    override fun getGroupCount() = groups.size

    override fun getChildrenCount(groupPosition: Int) = groups[groupPosition].ayatList.size

    override fun getGroup(groupPosition: Int): Any = groups[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any = groups[groupPosition].ayatList[childPosition]

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    /**
     * Ids are plain positions, so they stay stable only while the groups list is not changed after
     * the adapter is built.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused; only a null convertView inflates a new one.
        val view = convertView ?: inflater.inflate(R.layout.group_row, parent, false)
        val group = groups[groupPosition]
        // A group with no ayat reads "QS. <sura>"; one with three hits reads "<sura> (3 ayat)".
        view.findViewById<TextView>(R.id.heading).text =
            if (group.ayatList.isEmpty()) "QS. " + App.getSuraName(group.name)
            else App.getSuraName(group.name) + " (" + group.ayatList.size + " ayat)"
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.child_row_searchq, parent, false)
        val child = getChild(groupPosition, childPosition) as ListChildQuran
        // Odd positions get the alternate drawable, from the dark or light set chosen by
        // Config.MODEMALAM. It is set on every bind because a recycled row keeps its old
        // background.
        val background = if (Config.MODEMALAM) {
            if (childPosition % 2 == 1) R.drawable.bg_list_alternate_dark else R.drawable.bg_list_dark
        } else {
            if (childPosition % 2 == 1) R.drawable.quran_sura_item_bg2 else R.drawable.quran_sura_item_bg3
        }
        view.background = ContextCompat.getDrawable(context, background)
        view.findViewById<TextView>(R.id.ayat).text = child.ayat
        view.findViewById<TextView>(R.id.hasil).text = highlight(child.text ?: "")
        view.setOnClickListener {
            val intent = Intent(context, ViewerActivity::class.java)
            // The stored "paging" index starts at 0 and the viewer's extra starts at 1, so a
            // stored 0 is sent as 1.
            intent.putExtra("PAGING", PreferenceManager.getDefaultSharedPreferences(context).getInt("paging", 0) + 1)
            intent.putExtra("SURA", child.surah)
            // The aya label must hold only digits, because toInt parses it.
            intent.putExtra("AYA", child.ayat.toInt())
            context.startActivity(intent)
        }
        return view
    }

    /** Colours every occurrence of the keyword, ignoring case. */
    private fun highlight(text: String): CharSequence {
        val span = SpannableStringBuilder(text)
        // An empty keyword matches at every index, and i + 0 would never move the loop forward, so
        // it returns here.
        if (keyword.isEmpty()) return span
        var i = text.indexOf(keyword, 0, true)
        while (i >= 0) {
            span.setSpan(ForegroundColorSpan(Color.parseColor("#d93a41")), i, i + keyword.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The search resumes at the end of the last match, so hits never overlap: "aa" in
            // "aaa" colours only the first two letters.
            i = text.indexOf(keyword, i + keyword.length, true)
        }
        return span
    }
}
