/*
 * Creates faculty rows: each holder gets an ItemFacultyBinding and shows a Faculty when
 * ItemAdapter binds one.
 */
package com.drareren.startechup.jfe2021.schedule.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.drareren.startechup.jfe2021.databinding.ItemFacultyBinding;
import com.drareren.startechup.jfe2021.repository.local.model.Faculty;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.ItemAdapter;

public final class FacultyAdapter extends ItemAdapter<Faculty, FacultyViewHolder> {
    @NonNull
    @Override
    public FacultyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with false lets the row take the parent's layout params while leaving the
        // RecyclerView to attach it.
        ItemFacultyBinding binding = ItemFacultyBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new FacultyViewHolder(binding);
    }
}
