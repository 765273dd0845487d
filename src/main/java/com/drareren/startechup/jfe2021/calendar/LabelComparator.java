package com.drareren.startechup.jfe2021.calendar;

import com.drareren.startechup.jfe2021.ui.widgets.SearchView;

import java.util.Comparator;

public final class LabelComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T a, T b) {
        // Orders by the text of each SearchFilter. An element that is not a SearchFilter fails the
        // cast with ClassCastException.
        return i.v.a.c(((SearchView.SearchFilter) a).getText(), ((SearchView.SearchFilter) b).getText());
    }
}
