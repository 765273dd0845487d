/*
 * Holder base for ItemAdapter, which calls bind for each position; the row view is the binding's
 * root.
 */
package com.drareren.startechup.jfe2021.ui.schedule.adapter.base

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/** A list row made from a view binding; [bind] shows one item in it. */
abstract class BaseViewHolder<T>(binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
    abstract fun bind(item: T)
}
