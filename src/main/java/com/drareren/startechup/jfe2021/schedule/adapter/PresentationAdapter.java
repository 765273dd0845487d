/*
 * Shows presentations and routes two row buttons to optional listeners. onBindViewHolder first
 * calls ItemAdapter's binding, then sets up the speakers button and the intervention button. The
 * speakers button is visible only while a speaker listener is set, and the intervention button
 * only when the repository's existsById returns true for the parsed abstract id. Listeners are
 * read when a button is clicked, so a listener set later still takes effect on click, but button
 * visibility changes only on the next bind.
 */
package com.drareren.startechup.jfe2021.schedule.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.drareren.startechup.jfe2021.device.ViewHelper;
import com.drareren.startechup.jfe2021.databinding.ItemPresentationBinding;
import com.drareren.startechup.jfe2021.repository.MusicRepository;
import com.drareren.startechup.jfe2021.repository.local.model.Intervention;
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.ItemAdapter;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class PresentationAdapter extends ItemAdapter<Presentation, PresentationViewHolder> {

    /**
     * Queried on every bind to decide whether the intervention button appears.
     */
    private final MusicRepository repo;

    public PresentationAdapter(@NonNull MusicRepository repo) {
        this.repo = repo;
    }

    /**
     * Both listeners stay null until their setter is called, and a null listener makes its
     * button's click do nothing.
     */
    private Function1<? super Presentation, Unit> speakerListener;
    private Function1<? super Intervention, Unit> interventionListener;

    @NonNull
    @Override
    public PresentationViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        ItemPresentationBinding binding = ItemPresentationBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new PresentationViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull PresentationViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ViewHelper.INSTANCE.setVisible(holder.getBinding().buttonSpeakers, speakerListener != null);
        // Each click looks up the item at the position captured at bind time, using the current
        // item list.
        holder.getBinding().buttonSpeakers.setOnClickListener(v -> {
            if (speakerListener != null) {
                speakerListener.invoke(getItems().get(position));
            }
        });
        holder.getBinding().buttonIntervention.setOnClickListener(v -> {
            if (interventionListener != null) {
                interventionListener.invoke(getItems().get(position).getIntervention());
            }
        });

        // The abstract id string is parsed as an int. A null or non-numeric id, such as "" or "A1",
        // becomes null, while "42" becomes 42.
        Integer abstractId = getItems().get(position).getIntervention().abstractId == null ? null : StringsKt.toIntOrNull(getItems().get(position).getIntervention().abstractId);

        // only offered when the repository knows the intervention's abstract
        ViewHelper.INSTANCE.setVisible(holder.getBinding().buttonIntervention, repo.existsById(abstractId));
    }

    public final void setSpeakerListener(@NonNull Function1<? super Presentation, Unit> listener) {
        this.speakerListener = listener;
    }

    public final void setInterventionListener(@NonNull Function1<? super Intervention, Unit> listener) {
        this.interventionListener = listener;
    }


}
