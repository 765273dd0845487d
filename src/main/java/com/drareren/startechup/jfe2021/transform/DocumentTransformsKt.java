/*
 * Maps a Firestore DocumentSnapshot to a Contact or a Conversation with toObject, which fills the
 * class's fields from the document data and returns null when the document does not exist; a null
 * snapshot throws first.
 */
package com.drareren.startechup.jfe2021.transform;

import com.google.firebase.firestore.DocumentSnapshot;
import com.drareren.startechup.jfe2021.repository.networking.Contact;
import com.drareren.startechup.jfe2021.repository.networking.Conversation;

import kotlin.jvm.internal.Intrinsics;

public final class DocumentTransformsKt {
    public static final Contact transformToContact(DocumentSnapshot document) {
        Intrinsics.checkNotNullParameter(document, "$this$transformToContact");
        return document.toObject(Contact.class);
    }

    public static final Conversation transformToConversation(DocumentSnapshot document) {
        Intrinsics.checkNotNullParameter(document, "$this$transformToConversation");
        return document.toObject(Conversation.class);
    }
}
