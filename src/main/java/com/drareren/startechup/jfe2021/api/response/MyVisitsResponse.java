/*
 * Groups the my-visits reply into three lists of MyVisit, for sessions, exhibitors and faculties,
 * under the JSON keys Sessions, Exhibitors and Faculties. Gson starts from the no-argument
 * constructor, so a missing key leaves that list null, which the nullable getters pass on. equals,
 * hashCode and toString cover the three lists in the same order.
 */
package com.drareren.startechup.jfe2021.api.response;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class MyVisitsResponse {
    @SerializedName("Sessions")
    private final List<MyVisit> sessions;
    @SerializedName("Exhibitors")
    private final List<MyVisit> exhibitors;
    @SerializedName("Faculties")
    private final List<MyVisit> faculties;

    @Nullable
    public final List<MyVisit> getSessions() {
        return this.sessions;
    }

    @Nullable
    public final List<MyVisit> getExhibitors() {
        return this.exhibitors;
    }

    @Nullable
    public final List<MyVisit> getFaculties() {
        return this.faculties;
    }

    public MyVisitsResponse(@Nullable List<MyVisit> sessions, @Nullable List<MyVisit> exhibitors,
                            @Nullable List<MyVisit> faculties) {
        // Stores the caller's lists as given, without copying.
        this.sessions = sessions;
        this.exhibitors = exhibitors;
        this.faculties = faculties;
    }

    // Kotlin default-arguments constructor: each set mask bit leaves that list null
    public MyVisitsResponse(List sessions, List exhibitors, List faculties, int mask, DefaultConstructorMarker marker) {
        // Bit 1 is sessions, 2 is exhibitors and 4 is faculties; mask 6 keeps only sessions.
        this((mask & 1) != 0 ? null : sessions, (mask & 2) != 0 ? null : exhibitors, (mask & 4) != 0 ? null : faculties);
    }
    public MyVisitsResponse() {
        // 7 sets all three bits, so every list starts null.
        this((List)null, (List)null, (List)null, 7, (DefaultConstructorMarker)null);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this != o) {
            if (o instanceof MyVisitsResponse) {
                MyVisitsResponse that = (MyVisitsResponse) o;
                if (Intrinsics.areEqual(this.sessions, that.sessions) && Intrinsics.areEqual(this.exhibitors, that.exhibitors) && Intrinsics.areEqual(this.faculties, that.faculties))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        List<MyVisit> sessions = this.sessions;
        // With sessions and exhibitors null and faculties an empty list, the result is (0*31 +
        // 0)*31 + 1 = 1, since an empty list hashes to 1.
        int result = (sessions != null ? sessions.hashCode() : 0) * 31;
        List<MyVisit> exhibitors = this.exhibitors;
        result = (result + (exhibitors != null ? exhibitors.hashCode() : 0)) * 31;
        List<MyVisit> faculties = this.faculties;
        return result + (faculties != null ? faculties.hashCode() : 0);
    }

    @NotNull
    @Override
    public String toString() {
        return "MyVisitsResponse(sessions=" + sessions + ", exhibitors=" + exhibitors + ", faculties=" + faculties + ")";
    }
}
