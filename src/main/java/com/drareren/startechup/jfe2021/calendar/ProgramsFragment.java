/*
 * Shows sessions in a ViewPager grouped by title, under a search view whose filters are built from
 * the loaded sessions. onItemsLoaded refills the pager and rebuilds the filters from each
 * session's category, theme, room and credit tags; each kind is deduplicated, cleared of empty
 * texts and sorted by text. A submitted search or a text change replaces the pager contents with
 * the repository's searchFiltered result over SEARCH_FIELDS, grouped by title the same way. A
 * refresh from the search view or from the events live data leads back to observeData. The adapter
 * is created in onViewCreated, and every read of it throws before then.
 */
package com.drareren.startechup.jfe2021.calendar;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.drareren.startechup.jfe2021.fragments.BaseBindingFragment;
import com.drareren.startechup.jfe2021.databinding.ProgramsBinding;
import com.drareren.startechup.jfe2021.repository.local.model.Credit;
import com.drareren.startechup.jfe2021.repository.local.model.Session;
import com.drareren.startechup.jfe2021.repository.local.model.Settings;
import com.drareren.startechup.jfe2021.schedule.ProgramsPagerAdapter;
import com.drareren.startechup.jfe2021.ui.widgets.SearchView;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ProgramsFragment extends BaseBindingFragment {
    private ProgramsBinding binding;
    private ProgramsPagerAdapter adapter;
    // the session fields a search looks in: the text in all of them, each filter in its own
    private static final String[] SEARCH_FIELDS = {"title", "summary", "labelCategorySession",
            "labelThemeSession", "labelTypeSession", "room", "tag"};

    private final ProgramsBinding getBinding() {
        ProgramsBinding binding = this.binding;
        Intrinsics.checkNotNull(binding);
        return binding;
    }

    /**
     * Static accessors for the nested listener classes; getAdapterOf throws
     * UninitializedPropertyAccessException until onViewCreated has set the adapter.
     */
    public static final ProgramsPagerAdapter getAdapterOf(ProgramsFragment fragment) {
        ProgramsPagerAdapter adapter = fragment.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        return adapter;
    }

    public static final ProgramsBinding getBindingOf(ProgramsFragment fragment) {
        return fragment.getBinding();
    }

    public static final void observeDataOf(ProgramsFragment fragment) {
        fragment.observeData();
    }

    public static final void filterProgramsOf(ProgramsFragment fragment, String query, List filters) {
        fragment.filterPrograms(query, filters);
    }

    /**
     * Turns the values of one kind into search filters. Duplicates are removed first, keeping
     * first occurrences. Each filter's first argument joins the value with the kind's title: for
     * example, value "Room 1" with title "Room" gives "Room 1Room", so equal values under two
     * kinds get different first arguments.
     */
    private final List<SearchView.SearchFilter> buildSearchItems(List<String> values, SearchView.SearchFilter.SearchResult result) {
        Iterable<String> valuesIterable = CollectionsKt.distinct(values);
        // collectionSizeOrDefault returns the exact size here because distinct returns a list; 10
        // is only the fallback for non-collections.
        ArrayList items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(valuesIterable, 10));
        for (String value : valuesIterable) {
            items.add(new SearchView.SearchFilter(value + result.getTitle(), result, value, false));
        }
        // only filters with a non-empty text are offered
        Collection nonEmptyItems = new ArrayList<>();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            CharSequence text = ((SearchView.SearchFilter) item).getText();
            if (text != null && text.length() != 0) {
                nonEmptyItems.add(item);
            }
        }
        // sortedWith returns a new list in a stable order by LabelComparator on the filter texts.
        return CollectionsKt.sortedWith(nonEmptyItems, new LabelComparator<>());
    }

    /**
     * Passes the query and filters to the repository's searchFiltered over SEARCH_FIELDS; the
     * result replaces the pager contents, grouped by title as on a normal load.
     */
    private final void filterPrograms(String query, List<SearchView.SearchFilter> filters) {
        ProgramsPagerAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        adapter.setItems(groupByTitle(getProgramActivity().getRepo().searchFiltered(
                SEARCH_FIELDS, query, filters)));
    }

    // bit 2 of the mask marks the filters argument as omitted
    static void filterProgramsWithDefaults(ProgramsFragment fragment, String query, List filters, int mask, Object marker) {
        fragment.filterPrograms(query, (mask & 2) != 0 ? null : filters);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Paints the search bar and the tab strip with one shared ColorDrawable built from the
        // settings' tab color; a null color leaves both unchanged.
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
                if (tabColor != null) {
                    ColorDrawable drawable = new ColorDrawable(Color.parseColor(tabColor));
                    LinearLayout searchProgramsView = ProgramsFragment.getBindingOf(ProgramsFragment.this).searchProgramsView;
                    searchProgramsView.setBackground(drawable);
                    HorizontalScrollView tabLayout = ProgramsFragment.getBindingOf(ProgramsFragment.this).tabLayout.tabLayout;
                    tabLayout.setBackground(drawable);
                }
            }
        }

        getProgramActivity().getTabColorLiveData().observe(new TabColorListener());
        // Zero-argument Kotlin function for the events live data's refresh listener; the adapter's
        // reload runs before observeData is called.
        final class RefreshAction extends Lambda<Unit> implements Function0<Unit> {
            RefreshAction() {
                super(0);
            }

            @Override
            public Unit invoke() {
                reloadAdapter();
                return Unit.INSTANCE;
            }

            public final void reloadAdapter() {
                ProgramsFragment.getAdapterOf(ProgramsFragment.this).reload();
                // the pages are made again from the stored sessions
                ProgramsFragment.observeDataOf(ProgramsFragment.this);
            }
        }

        getProgramActivity().getEventsLiveData().addRefreshListener(new RefreshAction());
        FragmentManager fragmentManager = getChildFragmentManager();
        this.adapter = new ProgramsPagerAdapter(fragmentManager);
        ViewPager viewPager = getBinding().viewPagerPrograms;
        ProgramsPagerAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        viewPager.setAdapter(adapter);
        getBinding().tabLayout.tabLayout.setupWithViewPager(viewPager);
        getBinding().searchProgramsView.setListener(new SearchView.OnSearchListener() {
            @Override
            public void onRefresh() {
                ProgramsFragment.observeDataOf(ProgramsFragment.this);
            }

            @Override
            public void onSearch(String query, List<SearchView.SearchFilter> filters) {
                ProgramsFragment.filterProgramsOf(ProgramsFragment.this, query, filters);
            }

            @Override
            public void onTextChanged(String query) {
                // A mask of 2 marks the filters as omitted, so a text change searches by the query
                // alone with null filters, whatever filters are currently selected.
                ProgramsFragment.filterProgramsWithDefaults(ProgramsFragment.this, query, null, 2, null);
            }

            @Override
            public void onVisibilityChanged(boolean opened) {
            }
        });
        observeData();
        observeData();
    }

    @Override
    public void onItemsLoaded(List<? extends Session> items) {
        // When getContext() is null nothing is updated, so the adapter and the filters keep their
        // previous contents.
        if (getContext() == null) {
            return;
        }
        ProgramsPagerAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        adapter.setItems(groupByTitle(items));
        // Filters are rebuilt only for a non-null list. A null list still reaches the adapter, but
        // the search view keeps its previous filters.
        if (items != null) {
            List<SearchView.SearchFilter> searchItems = new ArrayList<>();
            ArrayList<String> categories = new ArrayList<>();
            Iterator<? extends Session> categoryIterator = items.iterator();
            while (categoryIterator.hasNext()) {
                // Null categories are skipped before buildSearchItems removes duplicates; themes
                // and rooms below follow the same rule.
                String category = categoryIterator.next().getCategory();
                if (category != null) {
                    categories.add(category);
                }
            }
            String categoryTitle = getString(com.drareren.startechup.jfe2021.R.string.category);
            // Each SearchResult's first argument is one of the SEARCH_FIELDS names:
            // labelCategorySession, labelThemeSession, room and tag in this method.
            searchItems.addAll(buildSearchItems(categories, new SearchView.SearchFilter.SearchResult("labelCategorySession", categoryTitle, false, false)));
            ArrayList<String> themes = new ArrayList<>();
            Iterator<? extends Session> themeIterator = items.iterator();
            while (themeIterator.hasNext()) {
                String theme = themeIterator.next().getTheme();
                if (theme != null) {
                    themes.add(theme);
                }
            }
            String themeTitle = getString(com.drareren.startechup.jfe2021.R.string.theme);
            searchItems.addAll(buildSearchItems(themes, new SearchView.SearchFilter.SearchResult("labelThemeSession", themeTitle, false, false)));
            ArrayList<String> rooms = new ArrayList<>();
            Iterator<? extends Session> roomIterator = items.iterator();
            while (roomIterator.hasNext()) {
                String room = roomIterator.next().getRoom();
                if (room != null) {
                    rooms.add(room);
                }
            }
            String roomTitle = getString(com.drareren.startechup.jfe2021.R.string.room);
            searchItems.addAll(buildSearchItems(rooms, new SearchView.SearchFilter.SearchResult("room", roomTitle, false, false)));
            // Tags are collected per session from its credits. A session whose credits list is
            // null adds nothing, and null tags are skipped.
            Collection tagLists = new ArrayList<>();
            Iterator<? extends Session> tagIterator = items.iterator();
            while (tagIterator.hasNext()) {
                Iterable credits = tagIterator.next().getCredits();
                Collection sessionTags;
                if (credits != null) {
                    sessionTags = new ArrayList<>();
                    for (Credit credit : (Iterable<Credit>) credits) {
                        String tag = credit.getTag();
                        if (tag != null) {
                            sessionTags.add(tag);
                        }
                    }
                } else {
                    sessionTags = null;
                }
                if (sessionTags != null) {
                    tagLists.add(sessionTags);
                }
            }
            // The tags are flattened into one list, sorted, then deduplicated; for example, [[b,
            // a], [a, c]] becomes [a, b, c]. buildSearchItems then deduplicates again and sorts by
            // filter text.
            List tags = CollectionsKt.distinct(CollectionsKt.sorted(CollectionsKt.flatten(tagLists)));
            String tagTitle = getString(com.drareren.startechup.jfe2021.R.string.tag);
            searchItems.addAll(buildSearchItems(tags, new SearchView.SearchFilter.SearchResult("tag", tagTitle, false, false)));
            // The four kinds are appended in the order category, theme, room, tag, each sorted
            // within itself, and the whole list replaces the search view's filters.
            getBinding().searchProgramsView.setFilters(searchItems);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        this.binding = ProgramsBinding.inflate(inflater, container, false);
        return this.getBinding().getRoot();
    }
}
