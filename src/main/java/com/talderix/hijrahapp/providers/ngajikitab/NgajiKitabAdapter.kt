/*
 * Backs an expandable list whose groups are ListGroup headings and whose children are ListChild
 * rows, with each child opening AudioPlayerActivity on tap. groupList is what the list shows and
 * originalList is an untouched copy of the constructor input. filterData rebuilds groupList from
 * originalList and calls notifyDataSetChanged, so the count, getGroup and getChild methods then
 * read the filtered groups. Row views alternate backgrounds and pick a dark or light set from
 * Config.MODEMALAM.
 */
package com.talderix.hijrahapp.providers.ngajikitab

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.ui.AudioPlayerActivity

import java.util.Locale

class NgajiKitabAdapter(
    private val context: Context,
    groupList: ArrayList<ListGroup>
) : BaseExpandableListAdapter() {
    /**
     * Both properties are separate shallow copies of the constructor list, so clearing groupList
     * in filterData leaves originalList whole for the next query.
     */
    private var groupList = ArrayList(groupList)
    private val originalList = ArrayList(groupList)

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return groupList[groupPosition].childList[childPosition]
    }

    /**
     * Ids are plain positions, so after a filter the same id can name a different child.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // A recycled convertView is reused as is, so every field set below must be set on each
        // call.
        val view = convertView ?: LayoutInflater.from(this.context)
            .inflate(R.layout.child_row, parent, false)


        // The cast holds only if every group's childList contains ListChild items.
        val child = getChild(groupPosition, childPosition) as ListChild
        // Odd positions get bg3 or bg_list_dark and even ones get bg2 or the alternate dark
        // drawable; for example, childPosition 0 in light mode gets quran_sura_item_bg2.
        if (Config.MODEMALAM) {
            val backgroundResId = if (childPosition % 2 == 1)
                R.drawable.bg_list_dark
            else
                R.drawable.bg_list_alternate_dark
            view.background = ContextCompat.getDrawable(this.context, backgroundResId)
        } else {
            val backgroundResId = if (childPosition % 2 == 1)
                R.drawable.quran_sura_item_bg3
            else
                R.drawable.quran_sura_item_bg2
            view.background = ContextCompat.getDrawable(this.context, backgroundResId)
        }


        val fatwa = view.findViewById<TextView>(R.id.fatwa)
        val ayat = view.findViewById<TextView>(R.id.ayat)
        val arti = view.findViewById<TextView>(R.id.arti)
        val link = view.findViewById<TextView>(R.id.link)

        // Mengecek jika ayat kosong, lalu sembunyikan baris arab
        if (ayat.text.isEmpty()) {
            ayat.isVisible = false
            arti.isVisible = false
        }

        fatwa.text = child.judul.trim()
        link.text = child.link.trim()
        // The listener reads the TextViews at tap time, so it uses the text bound by the latest
        // getChildView call on this view.
        view.setOnClickListener {
            AudioPlayerActivity.startActivity(context,link.text.toString(),fatwa.text.toString())



            // These Config values are written after the activity start call, not before it.
            Config.JUDULKAJIAN = fatwa.text.toString()
            Config.isAudiokajian = true

        }


        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return groupList[groupPosition].childList.size

    }

    override fun getGroup(groupPosition: Int): Any {
        return groupList[groupPosition]
    }

    override fun getGroupCount(): Int {
        return groupList.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = convertView ?: LayoutInflater.from(this.context)
            .inflate(R.layout.group_row, parent, false)

        // The cast holds only while groupList holds ListGroup items, which filterData keeps.
        val group = getGroup(groupPosition) as ListGroup
        val heading = view.findViewById<TextView>(R.id.heading)
        heading.text = group.name.trim()
        return view
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
    /**
     * Matches the query as a substring of each child's judul, ignoring case under Locale.ROOT.
     */
    fun filterData(query: String) {
        // Convert the query to lowercase to make the search case-insensitive
        val lowerCaseQuery = query.lowercase(Locale.ROOT)

        Log.v("NgajiKitabAdapter", groupList.size.toString())
        // groupList is cleared before it is refilled, so it is empty during the loop below.
        groupList.clear()
        // An empty query puts back every original group.
        if (lowerCaseQuery.isEmpty()) {
            groupList.addAll(originalList)
        } else {
            // Group names are not matched, so a group whose name fits the query but none of whose
            // children do is dropped. For example, the query "Wudhu" keeps a group holding "Fiqih
            // Wudhu" and "Tafsir" with only its first child.
            for (group in originalList) {
                val listChildren = group.childList.filter {
                    it.judul.lowercase(Locale.ROOT).contains(lowerCaseQuery)
                }
                if (listChildren.isNotEmpty()) {
                    // A new ListGroup is built so the groups in originalList keep their full
                    // childList.
                    groupList.add(ListGroup(group.name, ArrayList(listChildren)))
                }
            }
        }
        // Logs the group count after filtering, to pair with the count logged before clearing.
        Log.v("NgajiKitabAdapter", groupList.size.toString())


        // This is needed so the list re-reads the group and child counts after groupList
        // changes.
        notifyDataSetChanged()
    }
}
