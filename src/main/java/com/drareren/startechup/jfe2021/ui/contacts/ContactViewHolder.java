/*
 * Fills one contact list row: bind writes the contact's full name and tints the indicator with a
 * color chosen by whether the contact's network is active.
 */
package com.drareren.startechup.jfe2021.ui.contacts;

import androidx.core.content.ContextCompat;

import com.drareren.startechup.jfe2021.R;
import com.drareren.startechup.jfe2021.databinding.ItemContactBinding;
import com.drareren.startechup.jfe2021.repository.networking.Contact;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder;

/**
 * The ViewHolder for the [Contact]s RecyclerView.
 */
public final class ContactViewHolder extends BaseViewHolder<Contact> {
    private final ItemContactBinding binding;

    /**
     * Holds a new [ContactViewHolder] of [binding].
     */
    public ContactViewHolder(ItemContactBinding binding) {
        super(binding);
        this.binding = binding;
    }

    /**
     * Picks the active or inactive color resource and resolves it to a color value through the
     * row's context, because setColorFilter takes a color, not a resource id.
     */
    private int resolveIndicatorColor(Contact item) {
        int color = item.isNetworkActive ? R.color.colorActiveNetworkIndicator : R.color.colorInActiveNetworkIndicator;

        return ContextCompat.getColor(itemView.getContext(), color);
    }

    @Override
    public void bind(Contact item) {
        binding.itemContactTextViewName.setText(item.getFullName());
        binding.itemContactIndicator.setColorFilter(resolveIndicatorColor(item));
    }
}
