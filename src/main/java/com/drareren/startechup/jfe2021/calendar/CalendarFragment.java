/*
 * Inflates the calendar layout in onCreateView. onViewCreated then builds a CalendarPagerAdapter
 * on the child fragment manager, attaches it to the ViewPager and links the tab strip to it. Two
 * activity live data streams drive the screen: the tab color stream repaints the tab strip, and
 * the events stream passes each resource's data through onItemsLoaded and groupByDay into the
 * adapter. The binding must exist before onViewCreated runs, and the adapter must exist before any
 * events arrive, since reading either while its field is null throws.
 */
package com.drareren.startechup.jfe2021.calendar;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.drareren.startechup.jfe2021.fragments.BaseBindingFragment;
import com.drareren.startechup.jfe2021.databinding.CalendarBinding;
import com.drareren.startechup.jfe2021.api.Resource;
import com.drareren.startechup.jfe2021.repository.local.model.Session;
import com.drareren.startechup.jfe2021.repository.local.model.Settings;
import com.drareren.startechup.jfe2021.schedule.CalendarPagerAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.List;

/**
 * Shows sessions as pages of a ViewPager, grouped by day, and tints the tab strip from the tab
 * color in the settings.
 */
public final class CalendarFragment extends BaseBindingFragment {
    /**
     * Set in onCreateView; getBinding throws while it is still null.
     */
    private CalendarBinding binding;
    private CalendarPagerAdapter adapter;

    /**
     * Static accessor that lets the nested listener class reach the enclosing fragment's private
     * getBinding.
     */
    public static final CalendarBinding getBindingOf(CalendarFragment fragment) {
        return fragment.getBinding();
    }

    private final CalendarBinding getBinding() {
        CalendarBinding binding = this.binding;
        Intrinsics.checkNotNull(binding);
        return binding;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Kotlin one-argument function that the tab color live data calls with each Settings
        // value; super(1) is the lambda's arity.
        final class TabColorListener extends Lambda<Unit> implements Function1<Settings, Unit> {
            TabColorListener() {
                super(1);
            }

            @Override
            public Unit invoke(Settings settings) {
                applyTabColor(settings);
                return Unit.INSTANCE;
            }

            public final void applyTabColor(Settings settings) {
                Intrinsics.checkNotNullParameter(settings, "settings");
                String tabColor = settings.getTabColor();
                // A null color leaves the background as it is. A non-null string goes to
                // Color.parseColor, which throws IllegalArgumentException for text it cannot read;
                // for example, "#FF0000" gives opaque red.
                if (tabColor != null) {
                    ColorDrawable drawable = new ColorDrawable(Color.parseColor(tabColor));
                    HorizontalScrollView tabLayout = CalendarFragment.getBindingOf(CalendarFragment.this).tabLayout.tabLayout;
                    tabLayout.setBackground(drawable);
                }
            }
        }

        // The tab color listener needs only the binding, so it can be registered before the
        // adapter is created.
        getProgramActivity().getTabColorLiveData().observe(new TabColorListener());
        FragmentManager fragmentManager = getChildFragmentManager();
        this.adapter = new CalendarPagerAdapter(fragmentManager);
        ViewPager viewPager = getBinding().viewPagerCalendar;
        CalendarPagerAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        viewPager.setAdapter(adapter);
        getBinding().tabLayout.tabLayout.setupWithViewPager(viewPager);
        // Observation starts last, after the adapter is set, because onItemsLoaded throws while
        // the adapter is null.
        observeEvents();
    }

    @Override
    public void onItemsLoaded(List<? extends Session> items) {
        // Items are grouped by day before they reach the adapter. A call made before
        // onViewCreated has created the adapter throws.
        CalendarPagerAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        adapter.setItems(groupByDay(items));
    }

    /**
     * Subscribes to the activity's events live data and hands each Resource's data to
     * onItemsLoaded. It must run only after onViewCreated has set the adapter.
     */
    protected final void observeEvents() {
        final class EventsObserver extends Lambda<Unit>
                implements Function1<Resource<? extends List<? extends Session>>, Unit> {
            EventsObserver() {
                super(1);
            }

            @Override
            public Unit invoke(Resource<? extends List<? extends Session>> resource) {
                onEvents(resource);
                return Unit.INSTANCE;
            }

            public final void onEvents(Resource<? extends List<? extends Session>> resource) {
                Intrinsics.checkNotNullParameter(resource, "resource");
                CalendarFragment.this.onItemsLoaded(resource.getData());
            }
        }

        getProgramActivity().getEventsLiveData().observe(new EventsObserver());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        this.binding = CalendarBinding.inflate(inflater, container, false);
        return this.getBinding().getRoot();
    }
}
