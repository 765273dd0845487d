/*
 * Equality-based DiffUtil item callback for ItemAdapter; because identity is equality too, an
 * edited item shows as a removal plus an insertion.
 */
package com.drareren.startechup.jfe2021.ui.schedule.adapter.base

import androidx.recyclerview.widget.DiffUtil

/** Tells which items of a replaced list are the same; both checks are equality unless overridden. */
open class BaseDiffCallback<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem

    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}
