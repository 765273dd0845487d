package com.drareren.startechup.jfe2021.transform;

import com.google.firebase.firestore.o;
import com.drareren.startechup.jfe2021.repository.networking.Contact;
import com.drareren.startechup.jfe2021.repository.networking.Conversation;

import i.z.c.Intrinsics;

public final class DocumentTransformsKt {
    /**
     * A null result from the mapping is passed straight through, so callers must handle a null
     * Contact.
     */
    public static final Contact transformToContact(o document) {
        Intrinsics.e(document, "$this$transformToContact");
        Contact contact = document.i(Contact.class);
        return contact == null ? null : contact;
    }

    public static final Conversation transformToConversation(o document) {
        Intrinsics.e(document, "$this$transformToConversation");
        return document.i(Conversation.class);
    }
}
