/*
 * Singleton with two text helpers: joinNonEmpty builds a comma-separated string from optional
 * parts, and fromHtml turns HTML markup into plain text. The first filters the arguments into a
 * list and then joins them; the second picks the Html.fromHtml overload that suits the running
 * Android version.
 */
package com.drareren.startechup.jfe2021.device;

import static android.text.Html.FROM_HTML_MODE_COMPACT;

import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class TextFormatter {

    public static final TextFormatter INSTANCE;

    // Joins the non-empty items with ", "; returns null when nothing is left.
    public final String joinNonEmpty(String... items) {
        Intrinsics.checkNotNullParameter(items, "items");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Collection<String> nonEmptyItems = new ArrayList<>();
        int length = items.length;

        for (int position = 0; position < length; ++position) {
            String element = items[position];
            // For example, ("a", null, "", "b") gives "a, b". If all items are null or empty, the
            // result is null.
            if (!(element == null || element.length() == 0)) {
                nonEmptyItems.add(element);
            }
        }

        Iterator<String> iterator = nonEmptyItems.iterator();
        int index = 0;

        while (iterator.hasNext()) {
            String element = iterator.next();
            int current = index++;
            // The index only goes negative if it overflows past Int.MAX_VALUE items, in which case
            // an exception is thrown instead of producing a wrong separator.
            if (current < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            // A separator goes before every item except the first, so ("a", "b", "c") yields "a,
            // b, c" with no trailing comma.
            if (current != 0) {
                builder.append(", ");
            }
            builder.append(element);
        }

        // The builder is empty only when every item was filtered out, because each kept item has
        // at least one character.
        return builder.length() == 0 ? null : builder.toString();
    }

    /**
     * Returns null and empty input unchanged. Otherwise the markup is parsed and only the text
     * survives, so "<b>Hi</b> &amp; bye" becomes "Hi & bye".
     */
    public final String fromHtml(String text) {
        if (text == null || text.length() == 0) {
            return text;
        } else {
            Spanned spanned;
            // From API 24 the compact mode is used, which separates block elements with single
            // line breaks; older versions fall back to the one-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(text, FROM_HTML_MODE_COMPACT);
            } else {
                spanned = Html.fromHtml(text);
            }

            return spanned.toString();
        }
    }

    private TextFormatter() {
    }

    static {
        TextFormatter instance = new TextFormatter();
        INSTANCE = instance;
    }
}
