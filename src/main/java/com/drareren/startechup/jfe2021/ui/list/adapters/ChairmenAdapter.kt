/*
 * Lists Faculty members as chairman rows. The adapter passes its session id to every holder it
 * creates, and each row uses it to pick, from that member's interventions, the one in this session
 * whose title becomes the label. Items, diffing and taps come from ItemAdapter.
 */
package com.drareren.startechup.jfe2021.ui.list.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.databinding.ItemChairmanBinding
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.ItemAdapter

/** The chairmen of the session [sessionId]: photo, name, and their label in that session. */
class ChairmenAdapter(private val sessionId: String) : ItemAdapter<Faculty, ChairmenAdapter.ChairmanViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChairmanViewHolder(ItemChairmanBinding.inflate(LayoutInflater.from(parent.context), parent, false), sessionId)

    class ChairmanViewHolder(private val binding: ItemChairmanBinding, private val sessionId: String) :
        BaseViewHolder<Faculty>(binding) {

        override fun bind(item: Faculty) {
            // The placeholder drawable is shown while the photo loads.
            Glide.with(itemView.context).load(item.photoUrl).placeholder(R.drawable.ic_faculty_details)
                .into(binding.imageViewChairman)
            binding.textViewChairmanName.text = item.name
            // With null interventions, or none in this session, the label gets null; if several
            // match, the first one's title is used.
            ViewHelper.setTextOrHide(binding.textViewChairmanLabel, item.interventions?.find { it.sessionId == sessionId }?.title)
            ViewHelper.animateViews(binding.textViewChairmanName)
        }
    }
}
