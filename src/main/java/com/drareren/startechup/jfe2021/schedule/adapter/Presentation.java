/*
 * Pairs one intervention with its list of speakers as a value object, so that a
 * PresentationAdapter row can show both and rows can be compared by content through equals and
 * hashCode.
 */
package com.drareren.startechup.jfe2021.schedule.adapter;

import androidx.annotation.NonNull;

import com.drareren.startechup.jfe2021.repository.local.model.Faculty;
import com.drareren.startechup.jfe2021.repository.local.model.Intervention;

import java.util.List;
import java.util.Objects;

public final class Presentation {
    private final List<Faculty> speakers;
    private final Intervention intervention;

    @SuppressWarnings("unchecked")
    public Presentation(List<? extends Faculty> speakers, @NonNull Intervention intervention) {
        // The list is only cast, not copied, so later changes to the caller's list show through
        // here.
        this.speakers = (List<Faculty>) speakers;
        this.intervention = intervention;
    }

    public final Intervention getIntervention() {
        return intervention;
    }

    public final List<Faculty> getSpeakers() {
        return speakers;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Presentation &&
                Objects.equals(speakers, ((Presentation) o).speakers) &&
                Objects.equals(intervention, ((Presentation) o).intervention);
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the speakers' hash plus the intervention's hash, with null counting
        // as 0. A speakers hash of 2 and an intervention hash of 5 give 67.
        int result = (speakers != null ? speakers.hashCode() : 0) * 31;
        return result + (intervention != null ? intervention.hashCode() : 0);
    }

    @NonNull
    @Override
    public String toString() {
        return "Presentation(speakers=" + speakers + ", intervention=" + intervention + ")";
    }
}
