/*
 * Shows one message: its text, and its date passed to DateFormatter with the YYYY_MM_DD_kk_mm and
 * dd_MMMM_YYYY_hh_mm_aa patterns, then animates both text views.
 */
package com.drareren.startechup.jfe2021.schedule.adapter;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drareren.startechup.jfe2021.device.DateFormatter;
import com.drareren.startechup.jfe2021.device.ViewHelper;
import com.drareren.startechup.jfe2021.databinding.ItemMessageBinding;
import com.drareren.startechup.jfe2021.repository.local.model.Message;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder;

public final class MessageViewHolder extends BaseViewHolder<Message>{

    private final ItemMessageBinding binding;

    public MessageViewHolder(@NonNull ItemMessageBinding binding) {
        super(binding);
        this.binding = binding;
    }

    @Override
    public void bind(Message item) {
        binding.textViewMessage.setText(item.getText());
        binding.textViewDate.setText(DateFormatter.INSTANCE.formatDate(item.getDate(), DateFormatter.DatePattern.YYYY_MM_DD_kk_mm, DateFormatter.DatePattern.dd_MMMM_YYYY_hh_mm_aa));

        // Both views are animated together after their text is set, so the animation runs on the
        // new content.
        ViewHelper.INSTANCE.animateViews(new TextView[]{binding.textViewMessage, binding.textViewDate});
    }

}
