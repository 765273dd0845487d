/*
 * Produces an accent-free copy of a string by Unicode canonical decomposition followed by removal
 * of the combining marks that decomposition splits off.
 */
package com.drareren.startechup.jfe2021.device;

import java.text.Normalizer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class DiacriticsKt {

    // Decomposes accented characters and removes the combining marks.
    public static final String stripDiacritics(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        String nfdNormalizedString = Normalizer.normalize(text, Normalizer.Form.NFD);
        Intrinsics.checkNotNullExpressionValue(nfdNormalizedString, "Normalizer.normalize(str, Normalizer.Form.NFD)");
        // For example, "é" decomposes to "e" plus the combining acute accent U+0301, which lies in
        // the Combining Diacritical Marks block, so "café" becomes "cafe"; marks from other
        // combining blocks are left in place.
        return (new Regex("[\\p{InCombiningDiacriticalMarks}]")).replace(nfdNormalizedString, "");
    }
}
