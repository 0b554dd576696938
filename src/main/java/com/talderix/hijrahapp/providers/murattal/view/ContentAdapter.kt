package com.talderix.hijrahapp.providers.murattal.view

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.SectionIndexer

/**
 * Rows of the reciter list, indexed by their first letters (the rows come sorted by name), so
 * that the fast scroller can jump from letter to letter.
 */
class ContentAdapter(context: Context, resource: Int, private val items: List<String>) :
    ArrayAdapter<String>(context, resource, items), SectionIndexer {

    private val letters = items.map { it.take(1) }.distinct()

    override fun getSections(): Array<Any> = letters.toTypedArray<Any>()

    override fun getPositionForSection(sectionIndex: Int): Int {
        val letter = letters.getOrNull(sectionIndex) ?: return 0
        return items.indexOfFirst { it.startsWith(letter) }.coerceAtLeast(0)
    }

    override fun getSectionForPosition(position: Int): Int =
        letters.indexOf(items.getOrNull(position)?.take(1)).coerceAtLeast(0)
}
