package com.drareren.startechup.jfe2021.ui.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter whose page count always equals the size of the current item list.
 */
public abstract class ListPagerAdapter<T> extends FragmentStatePagerAdapter {

    private List<? extends T> items = new ArrayList<>();

    public ListPagerAdapter(FragmentManager fm) {
        super(fm);
        Intrinsics.checkNotNullParameter(fm, "fm");
    }

    /**
     * Returns the held list itself, not a copy.
     */
    protected final List<T> getItems() {
        return (List<T>) this.items;
    }

    /**
     * Replaces the list reference and refreshes the pager.
     */
    public final void setItems(List<? extends T> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.items = list;
        notifyDataSetChanged();
    }

    // Each page is made again on a refresh, so it shows the current item at its position.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }
}
