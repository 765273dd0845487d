/*
 * Binds exhibitors in a list. Each row holds a logo loaded through Glide, the name and two
 * indicators.
 */
package com.drareren.startechup.jfe2021.ui.adapters.list

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.drareren.startechup.jfe2021.databinding.ItemPartnerBinding
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.ItemAdapter

/** Exhibitor list: my-visit and note indicators, the logo and the name. */
class PartnerAdapter : ItemAdapter<Exhibitor, PartnerAdapter.PartnerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PartnerViewHolder(ItemPartnerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    class PartnerViewHolder(private val binding: ItemPartnerBinding) : BaseViewHolder<Exhibitor>(binding) {
        override fun bind(item: Exhibitor) {
            // The flag shows the exhibitor is in my-visits, and the mark shows it has notes.
            ViewHelper.setVisible(binding.layoutStatus.viewFlag, item.isMyVisit)
            ViewHelper.setVisible(binding.layoutStatus.viewMark, item.hasNotes)
            // Glide is started again on each bind and replaces the request held by this image
            // view, so a recycled row does not keep an earlier logo.
            Glide.with(itemView.context).load(item.imageUrl).into(binding.imageViewPartner)
            binding.textViewPartnerName.text = item.name
            // Only the name view is animated when the row is bound.
            ViewHelper.animateViews(binding.textViewPartnerName)
        }
    }
}
