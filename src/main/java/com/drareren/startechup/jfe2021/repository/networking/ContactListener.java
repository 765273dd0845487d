/*
 * Callback pair that is handed the contact that was added or the one that was removed.
 */
package com.drareren.startechup.jfe2021.repository.networking;

public interface ContactListener {
    void onContactAdded(Contact contact);

    void onContactRemoved(Contact contact);
}
