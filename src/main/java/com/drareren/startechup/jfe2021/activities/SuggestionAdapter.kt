/*
 * Shows search suggestions as a list of section headers and tappable text rows for sessions,
 * faculty, exhibitors and abstracts. Callers hand the whole new list to submitItems, which diffs
 * it against the current one by text and tells the RecyclerView what changed. The view type
 * decides the layout, and binding writes the item's title or name into the row's root TextView.
 * Each row gets a click listener that opens the matching detail screen through Navigator.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Session
import java.util.Arrays

/**
 * Holds items of any type; only SectionHeader and the four entry models can be bound.
 */
class SuggestionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private var items: List<Any> = ArrayList()

    /**
     * An empty input becomes a single header with an empty title rather than an empty list.
     */
    fun submitItems(newData: List<Any>) {
        if(newData.isEmpty()) {
            items = Arrays.asList(
                SectionHeader("")
            )
        } else {
            // The diff runs here, before items is reassigned below, so the callback reads the old
            // list against newData.
            val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return items.size
                }

                override fun getNewListSize(): Int {
                    return newData.size
                }

                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    // Rows count as unchanged when their toString output is equal.
                    return if (items[oldItemPosition].toString() == newData[newItemPosition].toString())
                        true
                    else
                        false
                }


                override fun areItemsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    // Treats every old row as the same item as every new row, so only
                    // areContentsTheSame decides whether a row is redrawn.
                    return true
                }
            })

            val isEmpty = items.isEmpty()
            items = newData
            // When the old list was empty, the code falls through to notifyDataSetChanged, which
            // redraws everything instead of dispatching the diff.
            if (!isEmpty) {
                diffResult.dispatchUpdatesTo(this@SuggestionAdapter)
                return
            }
        }
        notifyDataSetChanged()
    }

    override  fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // 0 selects the header layout and 1 selects the entry layout in onCreateViewHolder.
        return if (items[position] is SectionHeader) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.item_suggestion_header else R.layout.item_suggestion
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        view.tag = viewType
        return SuggestionViewHolder(view, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val context = holder.itemView.context
        (holder.itemView as TextView).apply {

            val item = items[position]
            val text = when (item) {
                is Session -> item.title
                is Faculty -> item.name
                is Exhibitor -> item.name
                is AbstractEntry -> item.title
                else -> (item as SectionHeader).title
            }
            this.text = text
            // Headers also get a listener, but onClick has no branch for them, so tapping a header
            // does nothing.
            this.setOnClickListener(SuggestionClickListener(item, context))
        }



    }

    class SuggestionViewHolder(v: View, view: View) : RecyclerView.ViewHolder(view)

    class SuggestionClickListener(private val item: Any, private val context: Context): View.OnClickListener {
        /**
         * Resolves the item's type on each tap and opens the detail screen for it, using the
         * Context captured at bind time.
         */
        override fun onClick(v: View?) {

            when (item) {
                is Session -> {
                    Navigator.openProgramDetails(context, item)
                }
                is Faculty -> {
                    Navigator.openFacultyDetails(context, item)
                }
                is Exhibitor -> {
                    Navigator.openExhibitorDetails(context, item)
                }
                is AbstractEntry -> {
                    Navigator.openAbstractDetails(context, item)
                }
            }

        }

    }
}
