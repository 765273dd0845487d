/*
 * Turns touch gestures on a CalendarView into scrolling, flinging and tap or long-press callbacks,
 * keeping all state on the view. Each scroll event first settles a direction and then moves the
 * view's shared scroll offset. A fling starts the view's scroller from that offset along the
 * settled direction. Taps and long presses hit-test laid-out events first, then report the time
 * under the finger. While the view is scaling, scroll and fling events are consumed without
 * effect.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.ViewCompat;

import static android.view.HapticFeedbackConstants.LONG_PRESS;
import static android.view.SoundEffectConstants.CLICK;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener {

    final CalendarView calendarView;

    CalendarGestureListener(CalendarView calendarView) {
        super();
        this.calendarView = calendarView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        calendarView.setScrolling(true);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Intrinsics.checkNotNullParameter(e1, "e1");
        Intrinsics.checkNotNullParameter(e2, "e2");
        // A fling during a pinch is consumed without moving anything.
        if (calendarView.isScaling()) {
            return true;
        }
        // Reads the stored fling direction before it is overwritten below; if that axis can't
        // scroll, the fling is consumed and ignored.
        if ((calendarView.getFlingDirection() == CalendarView.ScrollDirection.LEFT && !calendarView.canScrollHorizontally()) ||
                (calendarView.getFlingDirection() == CalendarView.ScrollDirection.RIGHT && !calendarView.canScrollHorizontally()) ||
                (calendarView.getFlingDirection() == CalendarView.ScrollDirection.VERTICAL && !calendarView.canScrollVertically()))
            return true;

        calendarView.getScroller().forceFinished(true);
        // The new fling follows the direction onScroll settled on.
        calendarView.setFlingDirection(calendarView.getCurrentDirection());

        // Fixed scrolling flings only along the settled axis and gives the other axis zero
        // velocity; free scrolling flings both axes.
        if (calendarView.getFixedScrolling()) {
            switch (calendarView.getFlingDirection()) {
                // Velocity is scaled by scrollScale and truncated to int, x is unbounded, and y
                // stays between minus the content overflow and 0. Example: hourHeight 60, 24
                // hours, header 50, all-day 40, header row 30, padding 20 and height 1000 give
                // 1440 + 50 + 80 + 30 + 10 - 1000 = 610, so y stays in -610..0.
                case LEFT, RIGHT -> calendarView.getScroller().fling((int) calendarView.getScrollOffset().x, (int) calendarView.getScrollOffset().y, (int) (velocityX * calendarView.getScrollScale()), 0,
                        Integer.MIN_VALUE, Integer.MAX_VALUE,
                        -(calendarView.getHourHeight() * calendarView.getHoursInDay() +
                                calendarView.getHeaderHeight() +
                                calendarView.getAllDayHeight() * 2 +
                                calendarView.getHeaderRowHeight() +
                                calendarView.getTimeGridPadding() / 2 -
                                calendarView.getHeight()), 0);
                // Vertical flings give x zero velocity and scale y's velocity the same way, within
                // the same bounds.
                case VERTICAL -> calendarView.getScroller().fling((int) calendarView.getScrollOffset().x, (int) calendarView.getScrollOffset().y, 0, (int) (velocityY * calendarView.getScrollScale()),
                        Integer.MIN_VALUE, Integer.MAX_VALUE,
                        -(calendarView.getHourHeight() * calendarView.getHoursInDay() +
                                calendarView.getHeaderHeight() +
                                calendarView.getAllDayHeight() * 2 +
                                calendarView.getHeaderRowHeight() +
                                calendarView.getTimeGridPadding() / 2 -
                                calendarView.getHeight()), 0);
                default -> {
                    ViewCompat.postInvalidateOnAnimation(calendarView);
                    return true;
                }
            }
        } else {
            calendarView.getScroller().fling((int) calendarView.getScrollOffset().x, (int) calendarView.getScrollOffset().y,
                    (int) (velocityX * calendarView.getScrollScale()), (int) (velocityY * calendarView.getScrollScale()),
                    Integer.MIN_VALUE, Integer.MAX_VALUE,
                    -(calendarView.getHourHeight() * calendarView.getHoursInDay() +
                            calendarView.getHeaderHeight() +
                            calendarView.getAllDayHeight() * 2 +
                            calendarView.getHeaderRowHeight() +
                            calendarView.getTimeGridPadding() / 2 -
                            calendarView.getHeight()), 0);
        }
        ViewCompat.postInvalidateOnAnimation(calendarView);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        super.onLongPress(e);

        // Events are hit-tested first, so a press on an event never also counts as an empty-area
        // press.
        if (!calendarView.getLaidOutEvents().isEmpty()) {
            List<CalendarView.LaidOutEvent> reversedEventsList = calendarView.getLaidOutEvents();
            // Collections.reverse works in place on the list the view returned, so the entries
            // that were last in it are tested first.
            Collections.reverse(reversedEventsList);
            for (CalendarView.LaidOutEvent laidOutEvent : reversedEventsList) {
                if (laidOutEvent.getBounds() != null) {
                    // The comparisons are strict, so a press exactly on an edge misses; events
                    // without bounds are skipped above.
                    if (e.getX() > laidOutEvent.getBounds().left && e.getX() < laidOutEvent.getBounds().right &&
                            e.getY() > laidOutEvent.getBounds().top && e.getY() < laidOutEvent.getBounds().bottom) {
                        // The listener is optional; with or without it, haptic feedback plays and
                        // the search ends at the first hit.
                        if (calendarView.getEventLongPressListener() != null)
                            calendarView.getEventLongPressListener().invoke(laidOutEvent.getEvent());
                        calendarView.performHapticFeedback(LONG_PRESS);
                        return;
                    }
                }
            }
        }

        // Empty-area presses count only to the right of the time column and below the header, both
        // all-day rows and the header row. With header 50, all-day 40 and header row 30, y must
        // exceed 160.
        if (e.getX() > calendarView.getTimeColumnWidth() &&
                e.getY() > calendarView.getHeaderHeight() + (calendarView.getAllDayHeight() * 2) + calendarView.getHeaderRowHeight()) {
            Calendar time = calendarView.getTimeAt(e.getX(), e.getY());
            // getTimeAt may return null, and then neither feedback nor a callback happens.
            if (time != null) {
                calendarView.performHapticFeedback(LONG_PRESS);
                if (calendarView.getEmptyViewLongPressListener() != null)
                    calendarView.getEmptyViewLongPressListener().invoke(time);
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Intrinsics.checkNotNullParameter(e1, "e1");
        Intrinsics.checkNotNullParameter(e2, "e2");
        // During a pinch, scroll events are consumed without moving.
        if (calendarView.isScaling()) {
            return true;
        }

        // Settles the direction. From NONE, the larger of |distanceX| and |distanceY| wins, and a
        // tie counts as vertical. A positive distanceX means the finger moved left, so distanceX
        // 12 with distanceY 5 gives LEFT.
        switch (calendarView.getCurrentDirection()) {
            case NONE -> {
                if (Math.abs(distanceX) > Math.abs(distanceY))
                    if (distanceX > 0) {
                        calendarView.setCurrentDirection(CalendarView.ScrollDirection.LEFT);
                    } else {
                        calendarView.setCurrentDirection(CalendarView.ScrollDirection.RIGHT);
                    }
                else {
                    calendarView.setCurrentDirection(CalendarView.ScrollDirection.VERTICAL);
                }
            }
            case LEFT -> {
                // Once horizontal, only a horizontal move past swipeThreshold the other way flips
                // the direction. With threshold 10, distanceX -15 and distanceY 2 turn LEFT into
                // RIGHT, while -8 does not; VERTICAL never changes here.
                if (Math.abs(distanceX) > Math.abs(distanceY) && distanceX < -calendarView.getSwipeThreshold())
                    calendarView.setCurrentDirection(CalendarView.ScrollDirection.RIGHT);
            }
            case RIGHT -> {
                if (Math.abs(distanceX) > Math.abs(distanceY) && distanceX > calendarView.getSwipeThreshold())
                    calendarView.setCurrentDirection(CalendarView.ScrollDirection.LEFT);
            }
        }
        // Fixed scrolling moves only the settled axis and scales horizontal moves by scrollScale
        // but not vertical ones; free scrolling scales both.
        if (calendarView.getFixedScrolling()) {
            switch (calendarView.getCurrentDirection()) {
                case LEFT, RIGHT ->
                        calendarView.getScrollOffset().x -= distanceX * calendarView.getScrollScale();
                case VERTICAL -> calendarView.getScrollOffset().y -= distanceY;
                // Any other direction leaves the offset alone and skips the redraw.
                default -> {
                    return true;
                }
            }
        } else {
            calendarView.getScrollOffset().x -= distanceX * calendarView.getScrollScale();
            calendarView.getScrollOffset().y -= distanceY * calendarView.getScrollScale();
        }
        ViewCompat.postInvalidateOnAnimation(calendarView);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        // Uses the same hit test as a long press; the first hit plays a click sound, even with no
        // listener, and ends the search.
        if (!calendarView.getLaidOutEvents().isEmpty()) {
            List<CalendarView.LaidOutEvent> reversedEventsList = calendarView.getLaidOutEvents();
            Collections.reverse(reversedEventsList);

            for (CalendarView.LaidOutEvent laidOutEvent : reversedEventsList) {
                if (laidOutEvent.getBounds() != null) {
                    if (e.getX() > laidOutEvent.getBounds().left && e.getX() < laidOutEvent.getBounds().right &&
                            e.getY() > laidOutEvent.getBounds().top && e.getY() < laidOutEvent.getBounds().bottom) {
                        if (calendarView.getEventClickListener() != null)
                            calendarView.getEventClickListener().invoke(laidOutEvent.getEvent());
                        calendarView.playSoundEffect(CLICK);
                        // Returns the base class result, which is false for
                        // SimpleOnGestureListener.
                        return super.onSingleTapConfirmed(e);
                    }
                }
            }
        }
        // Taps on an empty area use the same region rule and null check as long presses.
        if (e.getX() > calendarView.getTimeColumnWidth() &&
                e.getY() > calendarView.getHeaderHeight() + (calendarView.getAllDayHeight() * 2) + calendarView.getHeaderRowHeight()) {
            Calendar time = calendarView.getTimeAt(e.getX(), e.getY());
            if (time != null) {
                calendarView.playSoundEffect(CLICK);
                if (calendarView.getEmptyViewClickListener() != null)
                    calendarView.getEmptyViewClickListener().invoke(time);
            }
        }
        return super.onSingleTapConfirmed(e);
    }
}
