/*
 * No-argument callback that asks the SearchView to update its state and returns Unit, so Kotlin
 * code can call it as a () -> Unit function.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ClearSearchAction extends Lambda<Unit> implements Function0<Unit> {

    final SearchView searchView;

    ClearSearchAction(SearchView searchView) {
        super(0);
        this.searchView = searchView;
    }

    @Override
    public Unit invoke() {
        updateState();
        return Unit.INSTANCE;
    }

    public final void updateState() {
        searchView.updateState();
    }
}
