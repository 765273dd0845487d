/*
 * Holds the splash reply: a Date and a BackgroundColor, both kept as the strings the server sends,
 * with no parsing here. Gson fills them through the no-argument constructor, so missing keys stay
 * null.
 */
package com.drareren.startechup.jfe2021.api.response;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SplashRefResponse {
    @Nullable
    @SerializedName("Date")
    private final String date;
    @Nullable
    @SerializedName("BackgroundColor")
    private final String backgroundColor;

    @Nullable
    public final String getDate() {
        return this.date;
    }

    @Nullable
    public final String getBackgroundColor() {
        return this.backgroundColor;
    }

    public SplashRefResponse(@Nullable String date, @Nullable String backgroundColor) {
        this.date = date;
        this.backgroundColor = backgroundColor;
    }

    // Kotlin default-arguments constructor: each set mask bit leaves that value null
    public SplashRefResponse(String date, String backgroundColor, int mask, DefaultConstructorMarker marker) {
        // Bit 1 is date and bit 2 is backgroundColor; mask 2 keeps only date.
        this((mask & 1) != 0 ? null : date, (mask & 2) != 0 ? null : backgroundColor);
    }
    public SplashRefResponse() {
        // 3 sets both bits, so both values start null.
        this((String)null, (String)null, 3, (DefaultConstructorMarker)null);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof SplashRefResponse) {
                SplashRefResponse that = (SplashRefResponse)other;
                // Both strings are compared null-safely, so two replies with the same date and
                // colour are equal, nulls included.
                if (Intrinsics.areEqual(this.date, that.date) && Intrinsics.areEqual(this.backgroundColor, that.backgroundColor))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String date = this.date;
        // With date null and backgroundColor "x", the result is 0*31 + 120 = 120, since a
        // one-character string hashes to its char code.
        int result = (date != null ? date.hashCode() : 0) * 31;
        String backgroundColor = this.backgroundColor;
        return result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
    }

    @NotNull
    @Override
    public String toString() {
        return "SplashRefResponse(date=" + this.date + ", backgroundColor=" + this.backgroundColor + ")";
    }
}
