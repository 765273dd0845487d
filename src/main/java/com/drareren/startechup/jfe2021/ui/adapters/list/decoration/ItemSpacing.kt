/*
 * Adds a fixed gap under list rows, taken from a dimension resource.
 */
package com.drareren.startechup.jfe2021.ui.adapters.list.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.drareren.startechup.jfe2021.R

/** Leaves a gap below each row of a list. */
class ItemSpacing : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every row gets the gap, including the last one, and no other side is changed.
        outRect.bottom = view.resources.getDimensionPixelSize(R.dimen.item_spacing)
    }
}
