/*
 * Lists messages. Rows are built as MessageViewHolder, and list updates are diffed with
 * MessageDiffCallback, which treats two messages as the same entry when their dates match.
 */
package com.drareren.startechup.jfe2021.schedule.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.drareren.startechup.jfe2021.databinding.ItemMessageBinding;
import com.drareren.startechup.jfe2021.repository.local.model.Message;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseDiffCallback;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.ItemAdapter;

public final class MessageAdapter extends ItemAdapter<Message, BaseViewHolder<Message>> {

    public MessageAdapter() {
        setDiffCallback(new MessageDiffCallback());
    }

    @NonNull
    @Override
    public BaseViewHolder<Message> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemMessageBinding binding = ItemMessageBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new MessageViewHolder(binding);
    }

    /**
     * Only item identity is overridden here; the content comparison comes from BaseDiffCallback.
     */
    public static final class MessageDiffCallback extends BaseDiffCallback<Message> {
        MessageDiffCallback() {}

        @Override
        public boolean areItemsTheSame(@NonNull Message old, @NonNull Message newItem) {
            // A message with no date is never the same item as any other, not even another
            // dateless one. Two messages with equal dates count as the same item whatever their
            // text.
            return old.getDate() != null &&
                    old.getDate().equals(newItem.getDate());
        }
    }
}
