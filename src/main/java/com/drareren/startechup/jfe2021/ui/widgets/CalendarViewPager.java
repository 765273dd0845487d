/*
 * ViewPager that treats a child as scrollable only when the touch falls in the middle 60% of that
 * child's width, so drags there are left to the child.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CalendarViewPager extends ViewPager {

    public CalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        // For a width of 1000, x from 201 to 799 counts.
        return x > view.getWidth() * .2f && x < view.getWidth() * .8f;
    }
}
