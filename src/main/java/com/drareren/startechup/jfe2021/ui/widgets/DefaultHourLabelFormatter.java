/*
 * Formats an hour of the day as a label, following the device's 12- or 24-hour setting for the
 * view's context.
 */
package com.drareren.startechup.jfe2021.ui.widgets;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DefaultHourLabelFormatter implements CalendarView.HourLabelFormatter {

    final CalendarView calendarView;

    DefaultHourLabelFormatter(CalendarView calendarView) {
        this.calendarView = calendarView;
    }

    @Override
    public String format(int hour) {
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute are set, and the rest is the current date. For hour 14 the
        // 24-hour pattern gives "14:00"; the 12-hour pattern gives "02" plus a locale-dependent
        // AM/PM marker.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        String label;
        try {
            SimpleDateFormat simpleDateFormat;
            if (DateFormat.is24HourFormat(calendarView.getContext())) {
                simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                simpleDateFormat = new SimpleDateFormat("hh a", Locale.getDefault());
            }
            label = simpleDateFormat.format(calendar.getTime());
        } catch (Exception e) {
            label = "";
        }
        return label;
    }
}
