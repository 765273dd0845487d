/*
 * Builds the contact rows for the contacts list. Binding is left to ContactViewHolder.
 */
package com.drareren.startechup.jfe2021.ui.contacts;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.drareren.startechup.jfe2021.databinding.ItemContactBinding;
import com.drareren.startechup.jfe2021.repository.networking.Contact;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.ItemAdapter;

/**
 * The adapter for the RecyclerView of the contacts.
 */
public final class ContactAdapter extends ItemAdapter<Contact, ContactViewHolder> {

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated binding is not attached to the parent, because the RecyclerView adds the
        // row itself.
        return new ContactViewHolder(ItemContactBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }
}
