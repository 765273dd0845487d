/*
 * Binds the attendee's documents in a list. Each row holds the document title and its change date,
 * shown in a day-month-year pattern.
 */
package com.drareren.startechup.jfe2021.ui.adapters.documents

import android.view.LayoutInflater
import android.view.ViewGroup
import com.drareren.startechup.jfe2021.databinding.ItemDocumentBinding
import com.drareren.startechup.jfe2021.device.DateFormatter
import com.drareren.startechup.jfe2021.device.DateFormatter.DatePattern
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.repository.local.model.DocumentItem
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.ItemAdapter

/** The attendee's documents: title and date of the last change. */
class DocumentAdapter : ItemAdapter<DocumentItem, DocumentAdapter.DocumentViewHolder>() {

    /**
     * The row is inflated without attaching it, since the RecyclerView adds it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DocumentViewHolder(ItemDocumentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    class DocumentViewHolder(private val binding: ItemDocumentBinding) : BaseViewHolder<DocumentItem>(binding) {
        override fun bind(item: DocumentItem) {
            binding.textViewDocumentTitle.text = item.title
            // The stored lastModified text is read with the first pattern and written with the
            // second. setTextOrHide then decides whether the date view shows or hides.
            ViewHelper.setTextOrHide(
                binding.textViewDocumentDate,
                DateFormatter.formatDate(item.lastModified, DatePattern.YYYY_MM_DD_kk_mm, DatePattern.dd_MMMM_YYYY)
            )
            // Only the title view is animated when a row is bound.
            ViewHelper.animateViews(binding.textViewDocumentTitle)
        }
    }
}
