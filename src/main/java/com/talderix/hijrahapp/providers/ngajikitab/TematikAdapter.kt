/*
 * Lists JudulKajian items in a plain ListView and can narrow them by title. filter rebuilds
 * filteredJudulList from originalJudulList and notifies the list, and getCount, getItem and
 * getView all read filteredJudulList. Rows reuse a ViewHolder kept in the view's tag and alternate
 * backgrounds chosen by Config.MODEMALAM.
 */
package com.talderix.hijrahapp.providers.ngajikitab

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.murattal.model.JudulKajian

import java.util.Locale

class TematikAdapter(context: Context, private val originalJudulList: List<JudulKajian>) : BaseAdapter() {

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * A copy is kept so that clearing it in filter leaves originalJudulList untouched.
     */
    private val filteredJudulList = mutableListOf<JudulKajian>(*originalJudulList.toTypedArray())

    /**
     * Matching ignores case under the default locale, unlike filterData, which uses Locale.ROOT.
     */
    fun filter(charText: String) {
        val lowerCaseText = charText.lowercase(Locale.getDefault())
        filteredJudulList.clear()
        // An empty text restores the full list.
        if (lowerCaseText.isEmpty()) {
            filteredJudulList.addAll(originalJudulList)
        } else {
            for (judulKajian in originalJudulList) {
                // Keeps an item when its judulKajian contains the text, so "fiq" keeps "Fiqih
                // Wudhu". The input order is kept.
                if (judulKajian.judulKajian.lowercase(Locale.getDefault()).contains(lowerCaseText)) {
                    filteredJudulList.add(judulKajian)
                }
            }
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return filteredJudulList.size
    }

    override fun getItem(position: Int): JudulKajian {
        return filteredJudulList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        // A new row stores its ViewHolder in tag; a recycled row reads it back, so findViewById
        // runs once per inflated view.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.list_item_simple, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val judulKajian = filteredJudulList[position]
        holder.judulKajian.text = judulKajian.judulKajian
        holder.linkKajian.text = judulKajian.linkKajian

        // Odd positions get bg3 or bg_list_dark, so position 3 in dark mode gets bg_list_dark.
        val backgroundResId = if (Config.MODEMALAM) {
            if (position % 2 == 1) R.drawable.bg_list_dark else R.drawable.bg_list_alternate_dark
        } else {
            if (position % 2 == 1) R.drawable.quran_sura_item_bg3 else R.drawable.quran_sura_item_bg2
        }

        view.background = ContextCompat.getDrawable(parent.context, backgroundResId)
        return view
    }

    class ViewHolder(convertView: View) {
        var judulKajian: TextView = convertView.findViewById(R.id.judul)
        var linkKajian: TextView = convertView.findViewById(R.id.link)
    }
}
