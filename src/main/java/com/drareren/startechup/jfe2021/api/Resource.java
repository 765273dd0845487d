/*
 * Pairs a result with its ResultStatus, so callers can tell success, error and loading apart while
 * still holding any data they have. The static methods forward to the Companion singleton, which
 * builds each variant.
 */
package com.drareren.startechup.jfe2021.api;

import androidx.annotation.NonNull;

import com.drareren.startechup.jfe2021.repository.status.ResultStatus;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Resource<T> {
    private final @NonNull ResultStatus status;
    @Getter private final @Nullable T data;
    /** Why a request failed, for an error resource. */
    @Getter private final @Nullable String message;

    public Resource(@NonNull ResultStatus status, @Nullable T data, String message) {
        // Throws at once on a null status, so every Resource holds one of the states.
        Intrinsics.checkNotNullParameter(status, "status");
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public final @NonNull ResultStatus getStatus() {
        return status;
    }

    // the factories in the static form the Kotlin callers use
    public static <T> Resource<T> success(T data) {
        return Companion.success(data);
    }

    public static <T> Resource<T> error(String msg, T data) {
        return Companion.error(msg, data);
    }

    public static <T> Resource<T> loading(T data) {
        return Companion.loading(data);
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Bridge constructor used only by the static Companion field below; the marker argument is
         * ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final <T> Resource<T> success(T data) {
            return new Resource<>(ResultStatus.SUCCESS, data, null);
        }

        @NotNull
        public final <T> Resource<T> error(String msg, T data) {
            // Only error keeps a message; success and loading store null. All three keep data as
            // given, null included.
            return new Resource<>(ResultStatus.ERROR, data, msg);
        }

        @NotNull
        public final <T> Resource<T> loading(T data) {
            return new Resource<>(ResultStatus.LOADING, data, null);
        }
    }
    /**
     * Initialized when Resource is first loaded, before any of the static factories above can run.
     */
    @NotNull public static final Resource.Companion Companion = new Resource.Companion((DefaultConstructorMarker)null);
}
