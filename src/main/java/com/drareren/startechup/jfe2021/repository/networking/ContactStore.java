/*
 * Holds one process-wide, mutable list of contacts behind a single shared instance. The list
 * starts empty and can be read, or replaced as a whole with any non-null list.
 */
package com.drareren.startechup.jfe2021.repository.networking;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class ContactStore {

    public static final ContactStore instance;

    private static List<Contact> contacts;

    static {
        instance = new ContactStore();
        contacts = new ArrayList<>();
    }

    private ContactStore() {
    }

    public final List<Contact> getContacts() {
        // Returns the live shared list rather than a copy, so a caller's edits change the store
        // for everyone.
        return contacts;
    }

    public final void setContacts(List<Contact> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        contacts = list;
    }
}
