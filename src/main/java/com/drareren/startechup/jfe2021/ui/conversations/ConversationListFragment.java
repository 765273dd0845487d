/*
 * Shows the conversations in a searchable, swipe-to-refresh list. initView wires the search box
 * and the list, then starts loading. Loading registers a contacts listener, and each contacts
 * result registers a conversations listener that fills the adapter and stops the refresh spinner.
 * Search filters the last loaded conversations by the member names found in the last loaded
 * contacts, and clearing the search restores the full list. onDestroy removes both listeners.
 */
package com.drareren.startechup.jfe2021.ui.conversations;

import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.firebase.firestore.ListenerRegistration;
import com.drareren.startechup.jfe2021.databinding.FragmentListWithSearchBinding;
import com.drareren.startechup.jfe2021.device.FirestoreContacts;
import com.drareren.startechup.jfe2021.repository.networking.Contact;
import com.drareren.startechup.jfe2021.repository.networking.Conversation;
import com.drareren.startechup.jfe2021.fragments.ViewBindingFragment;
import com.drareren.startechup.jfe2021.ui.widgets.SearchView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.text.StringsKt;

/**
 * The fragment listing the conversations, filterable by contact name.
 */
public final class ConversationListFragment extends ViewBindingFragment<FragmentListWithSearchBinding> {

    /**
     * Kept so onDestroy can remove both Firestore listeners.
     */
    private ListenerRegistration conversationsListener;
    private ListenerRegistration contactsListener;

    private ConversationAdapter adapter = new ConversationAdapter();
    /**
     * These hold the last loaded results: search filters them, and a cleared search shows the
     * conversations unfiltered again.
     */
    private List<Conversation> conversations = new ArrayList<>();
    private List<Contact> contacts = new ArrayList<>();

    public ConversationListFragment() {
        super(BindingInflater.INSTANCE);
    }

    @Override
    public void initView(View view) {
        setupSearch();
        setupRecyclerView(view);
        loadData();
    }

    private void setupSearch() {
        getBinding().listWithSearchSearchView.setOnSearchListener(new SearchView.OnSearchListener() {
            @Override
            public void onSearch(String text) {
                adapter.setItems(filterConversations(text));
            }

            @Override
            public void onSearchCleared() {
                adapter.setItems(conversations);
            }
        });
    }

    // Keeps the conversations that have a member whose name matches the query.
    private List<Conversation> filterConversations(String query) {
        // A conversation is kept as soon as any contact it lists as a member has a matching name.
        // The match ignores case and looks for a substring, so the query "ann" matches "Joanna".
        // An empty query matches every name, so it keeps each conversation with at least one
        // member among the loaded contacts.
        List<Conversation> filtered = new ArrayList<>();
        for (Conversation conversation : conversations) {
            boolean matches = false;
            for (Contact contact : contacts) {
                if (StringsKt.contains(contact.getFullName(), query, true)
                        && conversation.getMemberIds().contains(contact.getAuthId())) {
                    matches = true;
                    break;
                }
            }
            if (matches) {
                filtered.add(conversation);
            }
        }
        return filtered;
    }

    private void setupRecyclerView(View view) {
        // The click handler is given the root view so it can start the chat screen from that
        // view's context.
        adapter.setOnItemClickListener(new ConversationClickHandler(view));

        getBinding().listWithSearchRecyclerView.setAdapter(adapter);
        getBinding().listWithSearchRecyclerView.addItemDecoration(
                new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        // Pulling to refresh reruns loadData, which turns the spinner back on until fresh
        // conversations arrive.
        getBinding().listWithSearchSwipeResearch.setOnRefreshListener(this::loadData);
    }

    private void loadData() {
        // The spinner stays on until the conversations callback turns it off.
        getBinding().listWithSearchSwipeResearch.setRefreshing(true);

        // Conversations are requested only inside the contacts callback, so contacts are in place
        // before any conversation is shown.
        // Each load replaces the listeners of the one before, so onDestroy removes every one.
        if (contactsListener != null) {
            contactsListener.remove();
        }
        contactsListener = FirestoreContacts.INSTANCE.listenToContacts(loadedContacts -> {
            contacts = loadedContacts;

            if (conversationsListener != null) {
                conversationsListener.remove();
            }
            // Each contacts result, and not only each load, removes the previous conversations
            // listener before registering another.
            conversationsListener = FirestoreContacts.INSTANCE.listenToConversations(loadedConversations -> {
                conversations = loadedConversations;
                // Contacts are handed to the adapter before the items, so the rows bound by
                // setItems take member names from this contacts list.
                adapter.setContacts(loadedContacts);
                adapter.setItems(loadedConversations);
                getBinding().listWithSearchSwipeResearch.setRefreshing(false);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onDestroy() {
        // Either listener may still be null if onDestroy runs before its load callback has
        // registered it.
        if (contactsListener != null) {
            contactsListener.remove();
        }
        if (conversationsListener != null) {
            conversationsListener.remove();
        }

        super.onDestroy();
    }
}
