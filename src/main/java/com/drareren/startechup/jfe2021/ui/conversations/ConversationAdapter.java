package com.drareren.startechup.jfe2021.ui.conversations;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.drareren.startechup.jfe2021.databinding.ItemConversationBinding;
import com.drareren.startechup.jfe2021.repository.networking.Contact;
import com.drareren.startechup.jfe2021.repository.networking.Conversation;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for the RecyclerView of the conversations.
 */
public final class ConversationAdapter extends ItemAdapter<Conversation, ConversationViewHolder> {

    /**
     * Starts empty so binding works before setContacts is called; setContacts stores the given
     * list itself rather than a copy.
     */
    private List<Contact> contacts = new ArrayList<>();

    public ConversationAdapter() {
        setDiffCallback(new ConversationDiffCallback());
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ConversationViewHolder(ItemConversationBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    /** The contacts the rows take the members' names from. */
    public final List<Contact> getContacts() {
        return contacts;
    }

    /**
     * Sets the new list of contacts.
     *
     * @param newContacts
     * The new list of contacts.
     */
    public final void setContacts(List<Contact> newContacts) {
        // Does not refresh the shown rows; the list fragment calls setItems right after this.
        contacts = newContacts;
    }
}
