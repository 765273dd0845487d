/*
 * Keeps one process-wide current contact behind a single shared instance. It starts as null, and
 * each set replaces the previous choice, including with null.
 */
package com.drareren.startechup.jfe2021.repository.networking;

public final class SelectedContact {

    public static final SelectedContact instance;

    private static Contact currentContact;

    static {
        instance = new SelectedContact();
    }

    private SelectedContact() {
    }

    public final Contact getCurrentContact() {
        return currentContact;
    }

    public final void setCurrentContact(Contact contact) {
        currentContact = contact;
    }
}
