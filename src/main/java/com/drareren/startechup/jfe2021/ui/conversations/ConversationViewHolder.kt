/*
 * Fills a conversation row from a Conversation and the signed-in Firebase user. An unnamed
 * conversation is titled with the other members' names from the adapter's contacts, the message
 * line joins sender and text, and the unread dot depends on whether that user has seen the last
 * message.
 */
package com.drareren.startechup.jfe2021.ui.conversations

import android.text.format.DateFormat
import com.drareren.startechup.jfe2021.databinding.ItemConversationBinding
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.repository.networking.Conversation
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder
import com.google.firebase.auth.FirebaseAuth
import commons.ui.view.ext.showIf

/**
 * A conversation row: its name (for a private conversation, the other members' names from the
 * adapter's contacts), the sender, text and time of its last message, and a dot while the current
 * user has not seen that message.
 */
class ConversationViewHolder(private val binding: ItemConversationBinding) : BaseViewHolder<Conversation>(binding) {

    override fun bind(item: Conversation) {
        val lastMessage = item.lastMessage
        val myUid = FirebaseAuth.getInstance().currentUser?.uid
        // Outside a ConversationAdapter the contacts are empty, so an unnamed conversation gets an
        // empty title.
        val contacts = (bindingAdapter as? ConversationAdapter)?.contacts.orEmpty()
        binding.textViewConversationName.text = item.name.ifEmpty {
            // Members [me, A, B] give "A's name, B's name"; while signed out myUid is null, so
            // only contacts with a null authId are left out.
            contacts.filter { it.authId != myUid && item.memberIds.contains(it.authId) }.joinToString(", ") { it.fullName }
        }
        ViewHelper.setTextOrHide(
            binding.textViewConversationMessage,
            listOfNotNull(lastMessage?.fullName?.takeIf { it.isNotEmpty() }, lastMessage?.text).joinToString(": ")
        )
        binding.textViewConversationDate.text = lastMessage?.timestamp?.let { DateFormat.format("dd MMM HH:mm", it) }
        // The dot shows unless isSeenBy returns true, so a conversation with no last message
        // counts as unread.
        binding.viewConversationUnread.showIf(lastMessage?.isSeenBy(myUid) != true)
        ViewHelper.animateViews(binding.textViewConversationName)
    }
}
