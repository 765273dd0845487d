/*
 * Click handler that re-applies the current query, runs the search filter over all search items
 * and then refreshes the view's state, in that order.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.View;

final class SearchSubmitClickListener implements View.OnClickListener {

    final SearchView searchView;

    SearchSubmitClickListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public final void onClick(View view) {
        searchView.setSearchQuery(searchView.getSearchQuery());
        searchView.getSearchFilter().filter(searchView.getSearchItems());
        searchView.updateState();
    }
}
