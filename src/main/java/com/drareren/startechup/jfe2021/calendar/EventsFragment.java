/*
 * Splits the loaded sessions into two RecyclerView lists: sessions running now, and sessions that
 * start later today. onItemsLoaded feeds the same list to both filters. Each filter moves its
 * section between the RecyclerView and an error hint, and expands the section when it has items.
 * The inherited observeData is called on view creation, on a swipe refresh, and after the events
 * refresh listener has cleared both adapters. Each session's start, and for running sessions its
 * end, is parsed from its date, a space and its time with the YYYY_MM_DD_kk_mm pattern.
 */
package com.drareren.startechup.jfe2021.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drareren.startechup.jfe2021.fragments.BaseBindingFragment;
import com.drareren.startechup.jfe2021.databinding.EventsBinding;
import com.drareren.startechup.jfe2021.repository.local.model.Session;
import com.drareren.startechup.jfe2021.schedule.adapter.ProgramAdapter;
import com.drareren.startechup.jfe2021.ui.adapters.list.decoration.ItemSpacing;
import com.drareren.startechup.jfe2021.device.DateFormatter;
import com.drareren.startechup.jfe2021.device.ViewHelper;

import androidx.core.view.ViewCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import commons.ui.view.ext.ViewVisibility;

public final class EventsFragment extends BaseBindingFragment {
    /**
     * Set in onCreateView; getBinding throws while it is null, so both update methods need a
     * created view.
     */
    private EventsBinding binding;
    /**
     * Both adapters are created with the fragment instance rather than the view, and onViewCreated
     * attaches them to the RecyclerViews each time the view is made.
     */
    private final ProgramAdapter currentEventsAdapter = new ProgramAdapter();
    private final ProgramAdapter upcomingEventsAdapter = new ProgramAdapter();

    /**
     * These static accessors let the nested ReloadAction class reach the private adapters and
     * observeData.
     */
    public static final ProgramAdapter getCurrentEventsAdapter(EventsFragment fragment) {
        return fragment.currentEventsAdapter;
    }

    public static final ProgramAdapter getUpcomingEventsAdapter(EventsFragment fragment) {
        return fragment.upcomingEventsAdapter;
    }

    public static final void observeDataOf(EventsFragment fragment) {
        fragment.observeData();
    }

    private final EventsBinding getBinding() {
        EventsBinding binding = this.binding;
        Intrinsics.checkNotNull(binding);
        return binding;
    }

    // keeps the sessions that have started and not yet ended
    private final void updateCurrentEvents(List<? extends Session> items) {
        // Stays null when items is null; that null reaches setItems, and the section shows its
        // error hint.
        ArrayList currentEvents;
        if (items != null) {
            currentEvents = new ArrayList<>();
            Iterator<? extends Session> iterator = items.iterator();
            while (iterator.hasNext()) {
                Session session = iterator.next();
                DateFormatter formatter = DateFormatter.INSTANCE;
                String startText = session.getDate() + " " + session.getStartTime();
                DateFormatter.DatePattern pattern = DateFormatter.DatePattern.YYYY_MM_DD_kk_mm;
                // A null start drops the session before the end is ever parsed.
                org.joda.time.base.AbstractInstant startDate = formatter.parse(startText, pattern);
                org.joda.time.base.AbstractInstant endDate;
                boolean running;
                // The end is parsed only after the start has parsed and passed isBeforeNow(). It
                // reuses the same date as the start.
                if (startDate != null && startDate.isBeforeNow()
                        && (endDate = formatter.parse(session.getDate() + " " + session.getEndTime(), pattern)) != null
                        && endDate.isAfterNow()) {
                    // For example, a session from 14:00 to 15:00 on today's date is running at
                    // 14:30. At 14:00 exactly isBeforeNow is false, and from 15:00 on isAfterNow
                    // is false, so both ends of the interval are excluded.
                    running = true;
                } else {
                    running = false;
                }
                if (running) {
                    currentEvents.add(session);
                }
            }
        } else {
            currentEvents = null;
        }
        // A null or empty list hides the RecyclerView and shows the hint but does not collapse the
        // section; a non-empty list expands the section on every call.
        if (currentEvents != null && !currentEvents.isEmpty()) {
            this.getBinding().expandableLayoutCurrentEvents.expand();
            ViewVisibility.show(this.getBinding().recyclerViewCurrentEvents);
            ViewVisibility.hide(this.getBinding().textViewCurrentEventsErrorHint);
        } else {
            ViewVisibility.hide(this.getBinding().recyclerViewCurrentEvents);
            ViewVisibility.show(this.getBinding().textViewCurrentEventsErrorHint);
        }
        this.currentEventsAdapter.setItems(currentEvents);
    }

    /**
     * Keeps a session only if its start parses, passes isAfterNow(), and matches DateTime.now() on
     * both getDayOfYear() and getYear(). Each comparison reads the current time anew.
     */
    private final void updateUpcomingEvents(List<? extends Session> items) {
        ArrayList upcomingEvents;
        if (items != null) {
            upcomingEvents = new ArrayList<>();
            Iterator<? extends Session> iterator = items.iterator();
            while (iterator.hasNext()) {
                Session session = iterator.next();
                // The parse result is typed as DateTime here so that its year and day of year can
                // be read.
                org.joda.time.DateTime startDate = DateFormatter.INSTANCE.parse(session.getDate() + " " + session.getStartTime(),
                        DateFormatter.DatePattern.YYYY_MM_DD_kk_mm);
                boolean upcoming;
                if (startDate != null && startDate.isAfterNow()) {
                    // Day of year alone would match the same date in a different year, so the year
                    // is checked as well. For example, a session at 18:00 today passes at 17:00
                    // and drops out from 18:00 on; a session at 09:00 tomorrow fails this check.
                    if (startDate.getDayOfYear() == org.joda.time.DateTime.now().getDayOfYear()) {
                        if (startDate.getYear() == org.joda.time.DateTime.now().getYear()) {
                            upcoming = true;
                        } else {
                            upcoming = false;
                        }
                    } else {
                        upcoming = false;
                    }
                } else {
                    upcoming = false;
                }
                if (upcoming) {
                    upcomingEvents.add(session);
                }
            }
        } else {
            upcomingEvents = null;
        }
        if (upcomingEvents != null && !upcomingEvents.isEmpty()) {
            this.getBinding().expandableLayoutUpcomingEvents.expand();
            ViewVisibility.show(this.getBinding().recyclerViewUpcomingEvents);
            ViewVisibility.hide(this.getBinding().textViewUpcomingEventsErrorHint);
        } else {
            ViewVisibility.hide(this.getBinding().recyclerViewUpcomingEvents);
            ViewVisibility.show(this.getBinding().textViewUpcomingEventsErrorHint);
        }
        this.upcomingEventsAdapter.setItems(upcomingEvents);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Zero-argument Kotlin function for the events live data's refresh listener; it empties
        // both lists before calling observeData again.
        final class ReloadAction extends Lambda<Unit> implements Function0<Unit> {
            ReloadAction() {
                super(0);
            }

            @Override
            public Unit invoke() {
                clearAdapters();
                return Unit.INSTANCE;
            }

            public final void clearAdapters() {
                EventsFragment.getCurrentEventsAdapter(EventsFragment.this).clear();
                EventsFragment.getUpcomingEventsAdapter(EventsFragment.this).clear();
                EventsFragment.observeDataOf(EventsFragment.this);
            }
        }

        getProgramActivity().getEventsLiveData().addRefreshListener(new ReloadAction());
        RecyclerView currentEventsView = this.getBinding().recyclerViewCurrentEvents;
        currentEventsView.setAdapter(this.currentEventsAdapter);
        ViewHelper viewHelper = ViewHelper.INSTANCE;
        viewHelper.applyItemSpacing(currentEventsView, new ItemSpacing());
        RecyclerView upcomingEventsView = this.getBinding().recyclerViewUpcomingEvents;
        upcomingEventsView.setAdapter(this.upcomingEventsAdapter);
        viewHelper.applyItemSpacing(upcomingEventsView, new ItemSpacing());
        // A swipe refresh calls observeData without clearing the adapters, unlike the refresh
        // listener registered above.
        this.getBinding().swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                EventsFragment.observeDataOf(EventsFragment.this);
            }
        });
        // Data is observed only after both RecyclerViews have their adapters.
        observeData();
        ImageView currentIndicator = this.getBinding().imageViewCurrentEventsExpandIndicator;
        ExpandableLayout currentLayout = this.getBinding().expandableLayoutCurrentEvents;
        viewHelper.bindExpandIndicator(currentIndicator, currentLayout);
        ImageView upcomingIndicator = this.getBinding().imageViewUpcomingEventsExpandIndicator;
        ExpandableLayout upcomingLayout = this.getBinding().expandableLayoutUpcomingEvents;
        viewHelper.bindExpandIndicator(upcomingIndicator, upcomingLayout);
        // Nested scrolling is turned off for both lists, so they do not pass nested scroll events
        // to a scrolling parent.
        ViewCompat.setNestedScrollingEnabled(this.getBinding().recyclerViewCurrentEvents, false);
        ViewCompat.setNestedScrollingEnabled(this.getBinding().recyclerViewUpcomingEvents, false);
    }

    @Override
    public void onItemsLoaded(List<? extends Session> items) {
        // Both filters read the same list. Running needs a start before now and upcoming needs a
        // start after now, so a session normally lands in at most one of the two lists.
        this.updateCurrentEvents(items);
        this.updateUpcomingEvents(items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        this.binding = EventsBinding.inflate(inflater, container, false);
        return this.getBinding().getRoot();
    }
}
