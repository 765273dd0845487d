/*
 * Keeps a live Firestore contacts listener behind a searchable list. Each delivery from the
 * listener replaces the kept contacts and the adapter's items and stops the refresh spinner.
 * Search filters the kept list by full name, and clearing the search shows it again. The listener
 * is replaced on every refresh and removed in onDestroy.
 */
package com.drareren.startechup.jfe2021.ui.contacts;

import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.firebase.firestore.ListenerRegistration;
import com.drareren.startechup.jfe2021.activities.ChatActivity;
import com.drareren.startechup.jfe2021.databinding.FragmentListWithSearchBinding;
import com.drareren.startechup.jfe2021.device.FirestoreContacts;
import com.drareren.startechup.jfe2021.fragments.ViewBindingFragment;
import com.drareren.startechup.jfe2021.repository.networking.Contact;
import com.drareren.startechup.jfe2021.ui.widgets.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.text.StringsKt;

/**
 * The fragment listing the contacts with their online state, filterable by name; a tap opens a
 * private chat with the contact.
 */
public final class ContactListFragment extends ViewBindingFragment<FragmentListWithSearchBinding> {

    /**
     * Holds the active Firestore listener. It is null until loadData first runs.
     */
    private ListenerRegistration contactsListener;

    private final ContactAdapter adapter = new ContactAdapter();
    /**
     * Last loaded contacts; the search filters these, and clearing the search restores them.
     */
    private List<Contact> contacts = new ArrayList<>();

    public ContactListFragment() {
        super(FragmentListWithSearchBinding::inflate);
    }

    @Override
    public void initView(View view) {
        // Filtering always starts from the last full list, not from the previous filtered result.
        getBinding().listWithSearchSearchView.setOnSearchListener(new SearchView.OnSearchListener() {
            @Override
            public void onSearch(String text) {
                List<Contact> filtered = new ArrayList<>();
                for (Contact contact : contacts) {
                    // The match ignores case. Empty text matches every contact, because every
                    // string contains the empty string.
                    if (StringsKt.contains(contact.getFullName(), text, true)) {
                        filtered.add(contact);
                    }
                }
                // A later delivery from the listener replaces this filtered list with the full
                // one.
                adapter.setItems(filtered);
            }

            @Override
            public void onSearchCleared() {
                adapter.setItems(contacts);
            }
        });

        adapter.setOnItemClickListener((contact, itemView, position) -> {
            // The chat opens with just the tapped contact.
            ChatActivity.Companion.startWithContacts(itemView.getContext(), Collections.singletonList(contact));
            return Unit.INSTANCE;
        });
        getBinding().listWithSearchRecyclerView.setAdapter(adapter);
        getBinding().listWithSearchRecyclerView.addItemDecoration(
                new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        // Pulling to refresh re-registers the listener rather than running a one-off query.
        getBinding().listWithSearchSwipeResearch.setOnRefreshListener(this::loadData);
        loadData();
    }

    private void loadData() {
        getBinding().listWithSearchSwipeResearch.setRefreshing(true);
        // The old listener is removed first, so only one listener ever updates the list.
        if (contactsListener != null) {
            contactsListener.remove();
        }
        // This callback can run many times, once for each change Firestore reports, not just once
        // per load.
        contactsListener = FirestoreContacts.INSTANCE.listenToContacts(loadedContacts -> {
            contacts = loadedContacts;
            adapter.setItems(contacts);
            // The spinner stops on every delivery, including later live updates.
            getBinding().listWithSearchSwipeResearch.setRefreshing(false);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onDestroy() {
        // Removing the listener here ends updates once the fragment is destroyed. Without it the
        // callback could still run.
        if (contactsListener != null) {
            contactsListener.remove();
        }
        super.onDestroy();
    }
}
