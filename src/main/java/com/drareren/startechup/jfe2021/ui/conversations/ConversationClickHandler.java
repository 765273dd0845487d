/*
 * Turns a click on a conversation row into opening the chat screen for that conversation, using
 * the context of the view given at construction.
 */
package com.drareren.startechup.jfe2021.ui.conversations;

import android.view.View;

import com.drareren.startechup.jfe2021.activities.ChatActivity;
import com.drareren.startechup.jfe2021.repository.networking.Conversation;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Opens the chat of the clicked conversation.
 */
final class ConversationClickHandler implements Function3<Conversation, View, Integer, Unit> {
    private final View view;

    ConversationClickHandler(View view) {
        this.view = view;
    }

    /**
     * Only the clicked item is used; the row view and the position are ignored.
     */
    @Override
    public Unit invoke(Conversation item, View itemView, Integer position) {
        ChatActivity.Companion.startWithConversation(view.getContext(), item);
        return Unit.INSTANCE;
    }
}
