/*
 * Fills one faculty row from a Faculty with its flag and mark indicators, a photo loaded by Glide
 * and the displayed name, then animates the name view. The binding is kept from construction, so
 * every bind reuses the same views.
 */
package com.drareren.startechup.jfe2021.schedule.adapter;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.drareren.startechup.jfe2021.R;
import com.drareren.startechup.jfe2021.device.ViewHelper;
import com.drareren.startechup.jfe2021.databinding.ItemFacultyBinding;
import com.drareren.startechup.jfe2021.repository.local.model.Faculty;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder;

public final class FacultyViewHolder extends BaseViewHolder<Faculty> {

    private final ItemFacultyBinding binding;

    public FacultyViewHolder(@NonNull ItemFacultyBinding binding) {
        super(binding);
        this.binding = binding;
    }

    @Override
    public void bind(@NonNull Faculty item) {
        // Both indicators are set on every bind, so a recycled row never keeps the previous
        // faculty's state.
        ViewHelper.INSTANCE.setVisible(binding.layoutStatus.viewFlag, item.isFlagged());
        ViewHelper.INSTANCE.setVisible(binding.layoutStatus.viewMark, item.isMarked());

        // Glide shows ic_faculty_details until the photo URL loads, and a new load into the same
        // image view replaces a recycled row's earlier request.
        Glide.with(itemView.getContext())
                .load(item.getPhotoUrl())
                .placeholder(R.drawable.ic_faculty_details)
                .into(binding.imageViewFaculty);

        // "Last, First" when both names are set, otherwise whichever one is set
        binding.textViewFacultyFullName.setText(item.getFirstName() == null || item.getFirstName().isEmpty()
                || item.getLastName() == null || item.getLastName().isEmpty()
                ? (item.getFirstName() == null || item.getFirstName().isEmpty()
                        ? (item.getLastName() == null || item.getLastName().isEmpty()
                            ? null
                            : item.getLastName())
                        : item.getFirstName())
                : String.format("%s, %s", item.getLastName(), item.getFirstName()));

        // The name view is animated only after its text is set, so the animation runs on the new
        // name.
        ViewHelper.INSTANCE.animateViews(new TextView[]{binding.textViewFacultyFullName});
    }
}
