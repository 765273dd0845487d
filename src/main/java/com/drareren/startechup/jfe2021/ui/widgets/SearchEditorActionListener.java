/*
 * Handles the keyboard's editor action in the search field. An empty field leaves everything as it
 * is, while a non-empty one hides the keyboard, acts on the query and collapses the search.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.KeyEvent;
import android.widget.TextView;

import com.drareren.startechup.jfe2021.device.DeviceUtils;

import kotlin.jvm.internal.Intrinsics;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {

    final SearchView searchView;

    SearchEditorActionListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        Intrinsics.checkNotNullExpressionValue(textView, "view");
        if (textView.getText().length() > 0) {
            DeviceUtils.INSTANCE.toggleKeyboard(searchView.getContext(), searchView.getSearchEditText(), false);
            String query = textView.getText().toString();
            // With no results yet, the typed query goes to the search listener if one is set; with
            // results, only the suggestions are hidden.
            if (searchView.getSearchResults().isEmpty()) {
                if (searchView.getSearchListener() != null) {
                    searchView.getSearchListener().onSearch(query);
                }
            } else {
                searchView.hideSuggestions();
            }
            searchView.collapseSearch();
            // Returning false leaves a submitted query's action unconsumed; an empty field's
            // action is consumed.
            return false;
        }
        return true;
    }
}
