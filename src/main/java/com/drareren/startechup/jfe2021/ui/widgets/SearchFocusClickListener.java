/*
 * Click handler that only asks the search text field for input focus.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.View;

final class SearchFocusClickListener implements View.OnClickListener {

    final SearchView searchView;

    SearchFocusClickListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public final void onClick(View view) {
        searchView.getSearchEditText().requestFocus();
    }
}
