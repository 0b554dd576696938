package com.talderix.hijrahapp.util.layout

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Applies offsets only under StaggeredGridLayoutManager; any other layout manager leaves items
 * without offsets.
 */
class StaggeredGridSpacingItemDecoration(
    private val spacing: Int, // Spacing between items
    private val headerItemNoSpacing: Boolean // Whether header items (full-span) should have no extra spacing
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Check if the layout manager is a StaggeredGridLayoutManager
        val layoutManager = parent.layoutManager
        val staggeredGridLayoutManager = if (layoutManager is StaggeredGridLayoutManager) {
            layoutManager
        } else {
            null
        }

        staggeredGridLayoutManager?.let {
            // Ensure the view's LayoutParams is of the correct type
            val params = view.layoutParams as? StaggeredGridLayoutManager.LayoutParams ?: return
            if (params.isFullSpan) {
                // Full-span items (e.g., header) have no spacing if headerItemNoSpacing is true
                if (headerItemNoSpacing) {
                    outRect.set(0, 0, 0, 0)
                } else {
                    view.setPadding(spacing, spacing, spacing, spacing)
                }
            } else {
                val spanCount = it.spanCount // Total number of columns
                val spanIndex = params.spanIndex // Index of the current column
                val position = params.viewLayoutPosition // Position of the current item

                // Calculate total items and check if the current position is in the first or last row/column
                val totalItemCount = parent.adapter?.itemCount ?: 0
                val isFirstColumn = (spanIndex == 0)
                val isLastColumn = (spanIndex == spanCount - 1)
                val isFirstRow = (spanIndex < spanCount) // Holds for every valid span index
                // Example: 10 items and 3 spans give 10 - 3 = 7, so positions 7 to 9 get the
                // bottom spacing.
                val isLastRow = (position >= totalItemCount - spanCount) // True if it's in the last row

                // Apply spacing dynamically based on row and column position
                val left = if (isFirstColumn) spacing else spacing / 2
                val right = if (isLastColumn) spacing else spacing / 2
                val top = if (isFirstRow) spacing else spacing / 2
                // Other rows get no bottom offset; the vertical gap comes from the next item's top
                // offset.
                val bottom = if (isLastRow) spacing else 0

                // Set the offsets for the current item
                outRect.set(left, top, right, bottom)
            }
        }
    }
}
