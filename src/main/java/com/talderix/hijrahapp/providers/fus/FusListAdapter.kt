/*
 * Feeds an expandable list in which each ListGroup becomes a heading row and each ListChild
 * becomes a row showing its trimmed fatwa text. The framework reads counts, items and views
 * straight from groupList, so the list shows whatever groupList holds. filterData rebuilds
 * groupList from the snapshot taken at construction, keeping only children whose text contains the
 * query. It then notifies the view so it asks again for counts and rows. Tapping a child opens the
 * Arti screen with that child's text.
 */
package com.talderix.hijrahapp.providers.fus

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import java.util.Locale

class FusListAdapter(

    //Activity Context
    private val context: Context,

    //Data Source
    private var groupList : MutableList<ListGroup>

) : BaseExpandableListAdapter() {
    /**
     * Snapshot of the groups taken at construction. filterData clears and refills groupList in
     * place, so this is the only source for restoring or re-filtering.
     */
    private val originalList: MutableList<ListGroup> = ArrayList(groupList)
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return groupList[groupPosition].childList[childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val child = getChild(groupPosition, childPosition) as ListChild

        // Inflate the layout if its null
        val itemView = convertView ?: inflater.inflate(R.layout.child_row_fus, parent, false)


        // Rows alternate between two backgrounds by child parity, and a dark pair is used when
        // Config.MODEMALAM is set; for example, child 0 gets bg_list_alternate_dark in that mode
        // and quran_sura_item_bg2 otherwise.
        val backgroundResId = if (Config.MODEMALAM)
            if (childPosition%2 ==1) R.drawable.bg_list_dark else R.drawable.bg_list_alternate_dark
        else if (childPosition%2 ==1) R.drawable.quran_sura_item_bg3 else R.drawable.quran_sura_item_bg2
        itemView.background = ContextCompat.getDrawable(context,backgroundResId)

        val tvFatwa = itemView.findViewById<TextView>(R.id.fatwa)
        val tvArti = itemView.findViewById<TextView>(R.id.arti)
        val tvAyat = itemView.findViewById<TextView>(R.id.ayat)


        // The ayat and arti views are hidden together whenever the ayat view shows no text; only
        // the fatwa view gets text in this method.
        if (tvAyat.text.isEmpty()){
            tvAyat.visibility = View.GONE
            tvArti.visibility = View.GONE
        }

        tvFatwa.text = child.fatwa.trim()
        // The listener is set again on every bind, so a recycled view opens the text of its
        // current child.
        itemView.setOnClickListener {
            HolderActivity.startActivity(context, Arti::class.java, child.fatwa.trim(), null)
        }
        return itemView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return groupList[groupPosition].childList.count()
    }

    override fun getGroup(groupPosition: Int): Any {
        return groupList[groupPosition]
    }

    override fun getGroupCount(): Int {
        return groupList.count()
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val group = getGroup(groupPosition) as ListGroup
        // Inflate the layout if its null
        val itemView = convertView ?: inflater.inflate(R.layout.group_row, parent, false)

        val heading = itemView.findViewById<TextView>(R.id.heading)
        heading.text = group.name.trim()
        return itemView
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Matching is a case-insensitive substring test on fatwa, with both sides lowercased using
     * Locale.ROOT, and groups with no matching child are dropped. For example, the query "CARA"
     * keeps a child "Tata cara" and drops its sibling "Zakat", giving a new group with one child.
     */
    fun filterData(query: String) {
        val query = query.lowercase(Locale.ROOT)
        Log.v("FusListAdapter", groupList.size.toString())
        // The list is emptied first, so an empty query simply restores every group from the
        // snapshot.
        groupList.clear()
        if (query.isEmpty()) {
            groupList.addAll(originalList)
        } else {
            for (group in originalList) {
                val newList: MutableList<ListChild> = ArrayList()

                for (child in group.childList) {
                    val fatwa = child.fatwa.lowercase(Locale.ROOT)
                    if (fatwa.contains(query)) {
                        newList.add(child)
                    }
                }

                if (newList.isNotEmpty()) {
                    // A new ListGroup is built so the snapshot's groups keep their full child
                    // lists for later queries.
                    groupList.add(ListGroup(group.name, ArrayList(newList)))
                }
            }
        }

        Log.v("FusListAdapter", groupList.size.toString())
        // Without this call the view keeps using stale group and child counts.
        notifyDataSetChanged()
    }
}
