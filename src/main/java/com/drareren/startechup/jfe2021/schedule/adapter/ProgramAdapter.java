/*
 * Creates session rows for the program list: each holder gets an ItemProgramBinding and shows a
 * Session when ItemAdapter binds one.
 */
package com.drareren.startechup.jfe2021.schedule.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.drareren.startechup.jfe2021.databinding.ItemProgramBinding;
import com.drareren.startechup.jfe2021.repository.local.model.Session;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.ItemAdapter;

import org.jetbrains.annotations.NotNull;

public final class ProgramAdapter extends ItemAdapter<Session, ProgramViewHolder> {
    @NonNull
    @Override
    public ProgramViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so the RecyclerView attaches the row and the
        // parent's layout params still apply.
        ItemProgramBinding binding = ItemProgramBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ProgramViewHolder(binding);
    }
}
