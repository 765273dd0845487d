package com.drareren.startechup.jfe2021.ui.conversations;

import com.drareren.startechup.jfe2021.repository.networking.ChatMessage;
import com.drareren.startechup.jfe2021.repository.networking.Conversation;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseDiffCallback;

import java.util.Date;

/**
 * Item callback for the list of conversations.
 */
public final class ConversationDiffCallback extends BaseDiffCallback<Conversation> {

    /**
     * Creates a new [ConversationDiffCallback].
     */
    ConversationDiffCallback() {
    }

    // Two conversations only count as equal when the old one has a last message timestamp
    // that equals the one of the new conversation.
    @Override
    public boolean areContentsTheSame(Conversation old, Conversation conversation) {
        // A missing old last message or timestamp always gives false, so such rows are treated as
        // changed on every update.
        ChatMessage lastMessage = old.getLastMessage();
        if (lastMessage != null) {
            Date timestamp = lastMessage.getTimestamp();
            if (timestamp != null) {
                ChatMessage newLastMessage = conversation.getLastMessage();
                // A new conversation without a last message compares against null and counts as
                // changed.
                return timestamp.equals(newLastMessage != null ? newLastMessage.getTimestamp() : null);
            }
        }
        return false;
    }
}
