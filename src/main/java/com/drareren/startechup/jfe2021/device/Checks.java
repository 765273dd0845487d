/*
 * Singleton with two null-aware helpers: equalStrings returns true only when first is non-null and
 * equal to second, and isNotNull reports whether a reference is non-null.
 */
package com.drareren.startechup.jfe2021.device;

import kotlin.jvm.internal.Intrinsics;

public final class Checks {

    public static final Checks INSTANCE;

    public final boolean equalStrings(String first, String second) {
        return this.isNotNull(first) && this.isNotNull(first)
           ? Intrinsics.areEqual(first, second) : false;
    }

    public final boolean isNotNull(Object any) {
        return any != null;
    }

    private Checks() {
    }

    static {
        Checks instance = new Checks();
        INSTANCE = instance;
    }
}
