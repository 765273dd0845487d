/*
 * One entry of the my-visits reply: an Id, free-text Notes and a Locked flag, read by Gson from
 * those JSON keys. equals, hashCode and toString use all three.
 */
package com.drareren.startechup.jfe2021.api.response;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MyVisit {
    @SerializedName("Locked")
    private final boolean locked;
    @Nullable
    @SerializedName("Id")
    private final Integer id;
    @Nullable
    @SerializedName("Notes")
    private final String notes;

    @Nullable
    public final Integer getId() {
        return this.id;
    }

    @Nullable
    public final String getNotes() {
        return this.notes;
    }

    public MyVisit(boolean locked, @Nullable Integer id, @Nullable String notes) {
        this.locked = locked;
        this.id = id;
        this.notes = notes;
    }

    // Kotlin default-arguments constructor: each set mask bit selects that value's default
    public MyVisit(boolean locked, Integer id, String notes, int mask, DefaultConstructorMarker marker) {
        // With mask 7, all three take their defaults: false, null and null.
        this((mask & 1) != 0 ? false : locked, (mask & 2) != 0 ? null : id, (mask & 4) != 0 ? null : notes);
    }
    public MyVisit() {
        this(false, (Integer)null, (String)null, 7, (DefaultConstructorMarker)null);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof MyVisit) {
                MyVisit that = (MyVisit)other;
                // locked is compared by value, and id and notes null-safely, so Integer ids match
                // by value rather than identity.
                if (this.locked == that.locked && Intrinsics.areEqual(this.id, that.id) && Intrinsics.areEqual(this.notes, that.notes))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // locked counts as 1 or 0. For locked true with id and notes null, the result is (1*31 +
        // 0)*31 + 0 = 961.
        int result = (this.locked ? 1 : 0) * 31;
        Integer id = this.id;
        result = (result + (id != null ? id.hashCode() : 0)) * 31;
        String notes = this.notes;
        return result + (notes != null ? notes.hashCode() : 0);
    }

    @NotNull
    @Override
    public String toString() {
        return "MyVisit(locked=" + this.locked + ", id=" + this.id + ", notes=" + this.notes + ")";
    }
}
