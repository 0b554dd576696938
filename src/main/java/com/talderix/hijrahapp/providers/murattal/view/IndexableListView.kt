package com.talderix.hijrahapp.providers.murattal.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * The reciter list. With fast scroll on, its scroller reads the sections of a SectionIndexer
 * adapter (ContentAdapter) and shows the letter of the rows it passes.
 */
class IndexableListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListView(context, attrs)
