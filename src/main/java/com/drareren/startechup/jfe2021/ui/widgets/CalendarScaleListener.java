package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.ScaleGestureDetector;

import kotlin.jvm.internal.Intrinsics;

public final class CalendarScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    final CalendarView calendarView;
    // The hour height of this pinch before rounding, so that small steps add up.
    private float pinchHourHeight;

    CalendarScaleListener(CalendarView calendarView) {
        this.calendarView = calendarView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        Intrinsics.checkNotNullParameter(scaleGestureDetector, "detector");
        // Zoom scales row height by the pinch factor, rounded each step. 60 × 1.1 gives 66; 60 ×
        // 0.99 gives 59.
        // The unrounded height carries on to the next step, so that slow pinches add up.
        pinchHourHeight *= scaleGestureDetector.getScaleFactor();
        calendarView.setHourHeight(Math.round(pinchHourHeight));
        // At the view's least or greatest height the pinch goes on from there.
        if (calendarView.getHourHeight() != Math.round(pinchHourHeight)) pinchHourHeight = calendarView.getHourHeight();
        calendarView.invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        Intrinsics.checkNotNullParameter(scaleGestureDetector, "detector");
        // Marking scaling makes scroll and fling handlers ignore events until the pinch ends.
        calendarView.setScaling(true);
        pinchHourHeight = calendarView.getHourHeight();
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
