/*
 * Three-argument callback given a search result, its item view and its position. It marks the
 * result as selected in the adapter, moves the indicator under it and then refreshes the search
 * state.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.View;

import com.drareren.startechup.jfe2021.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SearchItemPositioner extends Lambda<Unit> implements Function3<SearchView.SearchFilter.SearchResult, View, Integer, Unit> {

    final SearchView searchView;

    SearchItemPositioner(SearchView searchView) {
        super(3);
        this.searchView = searchView;
    }

    @Override
    public Unit invoke(SearchView.SearchFilter.SearchResult searchResult, View view, Integer position) {
        positionItem(searchResult, view, position);
        return Unit.INSTANCE;
    }

    public final void positionItem(SearchView.SearchFilter.SearchResult searchResult, View view, int position) {
        Intrinsics.checkNotNullParameter(searchResult, "item");
        Intrinsics.checkNotNullParameter(view, "view");
        searchView.getAdapter().selectItem(searchResult);
        // The width is split into equal slots by integer division, so the item count must not be
        // zero. For example, width 1000 with 3 items at position 2 gives 333 * 2 = 666.
        int slotStart = position * (searchView.getWidth() / searchView.getAdapter().getItemCount());
        // Indicator x is the slot start plus half the item view's width minus twice the margin_4dp
        // size. With a 200 px view and an 8 px margin that gives 666 + 100 - 16 = 750.
        searchView.positionIndicator(slotStart + (view.getWidth() / 2) - (2 * (float) searchView.getContext().getResources().getDimensionPixelSize(R.dimen.margin_4dp)), searchResult);
        searchView.updateState();
    }
}
