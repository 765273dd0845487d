package com.drareren.startechup.jfe2021.ui.conversations

import android.text.format.DateFormat
import com.drareren.startechup.jfe2021.databinding.ItemConversationBinding
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.repository.networking.Conversation
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder

/** A conversation row: its name, and the sender, text and time of its last message. */
class ConversationViewHolder(private val binding: ItemConversationBinding) : BaseViewHolder<Conversation>(binding) {

    override fun bind(item: Conversation) {
        val lastMessage = item.lastMessage
        binding.textViewConversationName.text = item.name
        ViewHelper.setTextOrHide(
            binding.textViewConversationMessage,
            listOfNotNull(lastMessage?.fullName?.takeIf { it.isNotEmpty() }, lastMessage?.text).joinToString(": ")
        )
        binding.textViewConversationDate.text = lastMessage?.timestamp?.let { DateFormat.format("dd MMM HH:mm", it) }
        ViewHelper.animateViews(binding.textViewConversationName)
    }
}
