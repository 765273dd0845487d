/*
 * Fills one program row from a Session: status indicators, time range, short date, title, a
 * description joined from type, theme and subtitle, and the room, then animates the text views.
 * The description colour comes from the session when it has one, and otherwise from the layout's
 * own colours saved at construction.
 */
package com.drareren.startechup.jfe2021.schedule.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drareren.startechup.jfe2021.device.DateFormatter;
import com.drareren.startechup.jfe2021.device.TextFormatter;
import com.drareren.startechup.jfe2021.device.ViewHelper;
import com.drareren.startechup.jfe2021.databinding.ItemProgramBinding;
import com.drareren.startechup.jfe2021.repository.local.model.Session;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder;

public final class ProgramViewHolder extends BaseViewHolder<Session> {

    private final ItemProgramBinding binding;
    // the description's colours of the layout, for sessions without a colour of their own
    private final ColorStateList descriptionColors;

    public ProgramViewHolder(@NonNull ItemProgramBinding binding) {
        super(binding);
        this.binding = binding;
        // Captured before any bind changes the colour, so a recycled row can return to the layout
        // colours after showing a coloured session.
        descriptionColors = binding.textViewDescription.getTextColors();
    }

    @Override
    public void bind(@NonNull Session item) {
        // Both indicators are set on every bind, so a recycled row does not keep the previous
        // session's state.
        ViewHelper.INSTANCE.setVisible(binding.layoutStatus.viewFlag, item.isFlagged());
        ViewHelper.INSTANCE.setVisible(binding.layoutStatus.viewMark, item.isMarked());
        // start and end on two lines, written as 10h30
        ViewHelper.INSTANCE.setTextOrHide(
                binding.textViewtime,
                String.format("%s\n%s", item.getStartTime(), item.getEndTime()).replace(":", "h"));
        ViewHelper.INSTANCE.setTextOrHide(
                binding.textViewDate,
                DateFormatter.INSTANCE.formatDate(item.getDate(), DateFormatter.DatePattern.YYYY_MM_DD, DateFormatter.DatePattern.dd_MMM));
        ViewHelper.INSTANCE.setTextOrHide(binding.textViewTitle, item.getTitle());
        ViewHelper.INSTANCE.setTextOrHide(binding.textViewDescription, TextFormatter.INSTANCE.joinNonEmpty(item.getType(), item.getTheme(), item.getSubtitle()));
        // The colour must be a string Color.parseColor accepts, such as #683BA2, or it throws. A
        // null or empty colour restores the saved colours instead.
        if (item.getColor() != null && !item.getColor().isEmpty()) binding.textViewDescription.setTextColor(Color.parseColor(item.getColor()));
        else binding.textViewDescription.setTextColor(descriptionColors);
        ViewHelper.INSTANCE.setTextOrHide(binding.textViewRoom, item.getRoom());
        ViewHelper.INSTANCE.animateViews(new TextView[]{binding.textViewTitle, binding.textViewDescription, binding.textViewRoom});
    }

}
