/*
 * Click handler for closing search: it collapses the SearchView first, then hides its suggestions.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.View;

final class SearchCloseClickListener implements View.OnClickListener {

    final SearchView searchView;

    SearchCloseClickListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public final void onClick(View view) {
        searchView.collapseSearch();
        searchView.hideSuggestions();
    }
}
