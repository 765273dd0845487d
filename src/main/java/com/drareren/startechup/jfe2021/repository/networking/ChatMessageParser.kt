/*
 * Turns Firestore documents into ChatMessage objects and sets each one's messageId from the
 * document id.
 */
package com.drareren.startechup.jfe2021.repository.networking

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

/** Reads chat messages from their documents, each with its document id. */
object ChatMessageParser {

    /**
     * A document that maps to null still gives an empty message, but one carrying its id.
     */
    fun parseMessage(document: DocumentSnapshot): ChatMessage =
            (document.toObject(ChatMessage::class.java) ?: ChatMessage()).apply { messageId = document.id }

    fun parseMessages(snapshot: QuerySnapshot): List<ChatMessage> = snapshot.documents.map { parseMessage(it) }
}
