/*
 * Keeps a RecyclerView and an optional placeholder view in step with the adapter's item count. An
 * adapter data observer reruns toggleEmptyView after inserts, removals and whole-set changes, and
 * setAdapter and setEmptyView also rerun it.
 */
package com.talderix.hijrahapp.providers.alarm.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that shows another view in its place while its adapter has no items.
 */
class EmptyRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var emptyView: View? = null

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = toggleEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = toggleEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = toggleEmptyView()
    }

    /**
     * The observer moves from the old adapter to the new one, so a replaced adapter no longer
     * changes visibility.
     */
    override fun setAdapter(adapter: Adapter<*>?) {
        getAdapter()?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        toggleEmptyView()
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        toggleEmptyView()
    }

    private fun toggleEmptyView() {
        val empty = (adapter?.itemCount ?: 0) == 0
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        // The list hides only when a placeholder exists to take its place; with no placeholder it
        // stays visible even when empty.
        visibility = if (empty && emptyView != null) View.GONE else View.VISIBLE
    }
}
