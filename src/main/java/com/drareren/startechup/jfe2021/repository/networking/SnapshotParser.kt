/*
 * Turns a query's documents into contacts or conversations using the shared document transforms.
 */
package com.drareren.startechup.jfe2021.repository.networking

import com.drareren.startechup.jfe2021.transform.DocumentTransformsKt
import com.google.firebase.firestore.QuerySnapshot

/** Reads the contacts and conversations of a query's documents; documents that don't map are left out. */
object SnapshotParser {

    /**
     * A null snapshot gives an empty list. Documents for which the transform returns null are
     * dropped, so the list can be shorter than the query result.
     */
    fun toContacts(snapshot: QuerySnapshot?): List<Contact> =
            snapshot?.documents.orEmpty().mapNotNull { DocumentTransformsKt.transformToContact(it) }

    fun toConversations(snapshot: QuerySnapshot?): List<Conversation> =
            snapshot?.documents.orEmpty().mapNotNull { DocumentTransformsKt.transformToConversation(it) }
}
