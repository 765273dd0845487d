/*
 * Click handler that empties the search field by clearing its editable text in place.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.View;

final class SearchClearTextClickListener implements View.OnClickListener {

    final SearchView searchView;

    SearchClearTextClickListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public final void onClick(View view) {
        searchView.getSearchEditText().getText().clear();
    }
}
