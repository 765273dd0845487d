/*
 * Key handler that treats the Back key, released while the search field has focus, as a tap on the
 * close button, and passes every other key on.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.KeyEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

final class SearchKeyListener implements View.OnKeyListener {

    final SearchView searchView;

    SearchKeyListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullExpressionValue(event, "event");
        // Only ACTION_UP counts, so the down event of the same press returns false and stays
        // available to other handlers.
        if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK || !searchView.getSearchEditText().isFocused()) {
            return false;
        }
        searchView.getCloseButton().callOnClick();
        return true;
    }
}
