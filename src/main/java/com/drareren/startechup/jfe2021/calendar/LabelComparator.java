/*
 * Orders search filters by the string form of their text through compareValues, so the order is
 * case-sensitive string order; any other element type fails the cast.
 */
package com.drareren.startechup.jfe2021.calendar;

import com.drareren.startechup.jfe2021.ui.widgets.SearchView;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class LabelComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T a, T b) {
        return ComparisonsKt.compareValues(((SearchView.SearchFilter) a).getText().toString(),
                ((SearchView.SearchFilter) b).getText().toString());
    }
}
