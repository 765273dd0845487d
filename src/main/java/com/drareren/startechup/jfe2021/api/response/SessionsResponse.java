/*
 * Holds the sessions reply: rooms, sessions, interventions, tags and faculties, each list read by
 * Gson from its capitalized JSON key. Gson builds the object through the no-argument constructor,
 * so every list starts null and only keys present in the JSON are filled. The constructors,
 * equals, hashCode and toString work over the first four lists only.
 */
package com.drareren.startechup.jfe2021.api.response;

import com.drareren.startechup.jfe2021.repository.local.model.Tag;
import com.drareren.startechup.jfe2021.repository.local.model.Room;
import com.drareren.startechup.jfe2021.repository.local.model.Faculty;
import com.drareren.startechup.jfe2021.repository.local.model.Intervention;
import com.drareren.startechup.jfe2021.repository.local.model.Session;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class SessionsResponse {
    @Nullable
    @SerializedName("Rooms")
    private final List<Room> rooms;
    @Nullable
    @SerializedName("Sessions")
    private List<? extends Session> sessions;
    @Nullable
    @SerializedName("Intervention")
    private List<? extends Intervention> intervention;
    @Nullable
    @SerializedName("Tags")
    private List<? extends Tag> tags;
    /**
     * Set only by Gson. No constructor assigns it, and equals, hashCode and toString ignore it, so
     * two replies that differ only in faculties compare equal.
     */
    @Nullable
    @SerializedName("Faculties")
    private List<Faculty> faculties;

    @Nullable
    public final List<Room> getRooms() {
        return this.rooms;
    }

    @Nullable
    public final List<Session> getSessions() {
        // Raw cast from the wildcard list; the same list object is returned.
        return (List)this.sessions;
    }

    @Nullable
    public final List<Tag> getTags() {
        return (List)this.tags;
    }

    @Nullable
    public final List<Faculty> getFaculties() {
        return this.faculties;
    }

    public SessionsResponse(@Nullable List<? extends Room> rooms, @Nullable List<? extends Session> sessions, @Nullable List<? extends Intervention> intervention, @Nullable List<? extends Tag> tags) {
        this.rooms = (List)rooms;
        this.sessions = sessions;
        this.intervention = intervention;
        this.tags = tags;
    }

    // Kotlin default-arguments constructor: each set mask bit leaves that list null
    public SessionsResponse(List rooms, List sessions, List intervention, List tags, int mask, DefaultConstructorMarker marker) {
        // Bits 1, 2, 4 and 8 stand for rooms, sessions, intervention and tags; mask 9 keeps only
        // sessions and intervention.
        this((mask & 1) != 0 ? null : rooms, (mask & 2) != 0 ? null : sessions, (mask & 4) != 0 ? null : intervention,
                (mask & 8) != 0 ? null : tags);
    }
    public SessionsResponse() {
        // 15 sets all four bits, so the four lists start null, and faculties is not assigned here.
        this((List)null, (List)null, (List)null, (List)null, 15, (DefaultConstructorMarker)null);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof SessionsResponse) {
                SessionsResponse that = (SessionsResponse)other;
                // Compares the lists null-safely, element by element in order.
                if (Intrinsics.areEqual(this.rooms, that.rooms) && Intrinsics.areEqual(this.sessions, that.sessions) && Intrinsics.areEqual(this.intervention, that.intervention) && Intrinsics.areEqual(this.tags, that.tags))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        List<Room> rooms = this.rooms;
        // A null list counts as 0. Four empty lists give ((1*31 + 1)*31 + 1)*31 + 1 = 30784.
        int result = (rooms != null ? rooms.hashCode() : 0) * 31;
        List<? extends Session> sessions = this.sessions;
        result = (result + (sessions != null ? sessions.hashCode() : 0)) * 31;
        List<? extends Intervention> intervention = this.intervention;
        result = (result + (intervention != null ? intervention.hashCode() : 0)) * 31;
        List<? extends Tag> tags = this.tags;
        return result + (tags != null ? tags.hashCode() : 0);
    }

    @NotNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append("SessionsResponse(rooms=").append(this.rooms).append(", sessions=").append(this.sessions).append(", intervention=").append(this.intervention).append(", tags=").append(this.tags).append(")");
        return builder.toString();
    }
}
