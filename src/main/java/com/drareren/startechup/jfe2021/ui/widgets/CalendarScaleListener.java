package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.ScaleGestureDetector;

import kotlin.jvm.internal.Intrinsics;

public final class CalendarScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    final CalendarView calendarView;

    CalendarScaleListener(CalendarView calendarView) {
        this.calendarView = calendarView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        Intrinsics.checkNotNullParameter(scaleGestureDetector, "detector");
        // Zoom scales row height by the pinch factor, rounded each step. 60 × 1.1 gives 66; 60 ×
        // 0.99 gives 59.
        calendarView.setHourHeight(Math.round((float) calendarView.getHourHeight() * scaleGestureDetector.getScaleFactor()));
        calendarView.invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        Intrinsics.checkNotNullParameter(scaleGestureDetector, "detector");
        // Marking scaling makes scroll and fling handlers ignore events until the pinch ends.
        calendarView.setScaling(true);
        // Ends scrolling so a pan already in progress stops when the pinch begins.
        calendarView.setScrolling(false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        Intrinsics.checkNotNullParameter(scaleGestureDetector, "detector");
        calendarView.setScaling(false);
    }
}
