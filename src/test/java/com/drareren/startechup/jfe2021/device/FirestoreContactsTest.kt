/*
 * Exercises FirestoreContacts against Firebase Auth and Firestore: saving a contact document, the
 * contacts, conversations and current-contact listeners, switching networking, and the offline
 * service. savedContact signs a fresh user in and waits for the save callback before returning.
 * Listener registrations are removed at the end of each test. The error path is tested by building
 * the listener classes directly and passing them a permission-denied exception, so no query has to
 * actually fail.
 */
package com.drareren.startechup.jfe2021.device

import com.drareren.startechup.jfe2021.AppTest
import com.drareren.startechup.jfe2021.repository.networking.Contact
import com.drareren.startechup.jfe2021.repository.networking.ContactStore
import com.drareren.startechup.jfe2021.repository.networking.Conversation
import com.drareren.startechup.jfe2021.repository.networking.SelectedContact
import com.drareren.startechup.jfe2021.services.UserOfflineStatusSetterService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID

class FirestoreContactsTest : AppTest() {
    private val contacts = FirestoreContacts.INSTANCE
    private val users = FirebaseFirestore.getInstance().collection("users")

    /** Signs a new user in to Firebase Auth, as the login screen does, and saves their contact. */
    private fun savedContact(firstName: String, lastName: String): Contact {
        val auth = FirebaseAuth.getInstance()
        // A random address gives every call a new account and uid, so documents from separate
        // calls never clash.
        val task = auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@login.example", "secret-hash")
        // Firebase tasks complete asynchronously; takeIf keeps the await polling until the task is
        // complete.
        await { task.takeIf { it.isComplete } }
        // The contact is keyed by the signed-in uid, which is also the users document id that
        // userField reads back.
        val contact = Contact(auth.currentUser!!.uid, firstName, lastName)
        var saved = false
        contacts.saveContact(contact) { saved = true }
        await { saved.takeIf { it } }
        return contact
    }

    private val denied = FirebaseFirestoreException("Missing or insufficient permissions.", FirebaseFirestoreException.Code.PERMISSION_DENIED)

    private fun userField(contact: Contact, field: String): Any? {
        val task = users.document(contact.authId).get()
        // Waits for the read to complete, then takes one field of the snapshot; a missing field
        // gives null.
        return await { task.takeIf { it.isComplete } }.result!!.get(field)
    }

    @Test
    fun savingAContactWritesTheUserDocument() {
        val contact = savedContact("Camille", "Marchetti")
        // The document holds the first and last names joined by a space as fullName, networking
        // off by default, and a non-empty messaging token.
        assertEquals("Camille Marchetti", userField(contact, "fullName"))
        assertEquals(false, userField(contact, "isNetworkEnable"))
        assertTrue(userField(contact, "firebaseInstanceIdToken").toString().isNotEmpty())
    }

    @Test
    fun contactsAreOrderedByFullName() {
        savedContact("Zoé", "Zeller")
        savedContact("Aaron", "Abel")
        var listed: List<Contact>? = null
        val registration = contacts.listenToContacts { listed = it }
        // Waits for the first snapshot. Its names must already be in ascending order, and the
        // shared ContactStore must now hold the same list.
        val names = await { listed }.map { it.fullName }
        registration.remove()
        assertEquals(names.sorted(), names)
        assertEquals(names, ContactStore.instance.contacts.map { it.fullName })
    }

    @Test
    fun conversationsOfAMemberComeNewestFirst() {
        val me = savedContact("Camille", "Marchetti")
        val conversations = FirebaseFirestore.getInstance().collection("conversations")
        // Writes a group conversation whose last message is timestamped [time] milliseconds. Ids
        // carry the user's uid so they stay distinct across tests.
        fun conversation(id: String, members: Map<String, Boolean>, time: Long) = conversations.document(id).set(mapOf(
                "conversationId" to id, "type" to "group", "name" to id, "members" to members,
                "lastMessage" to mapOf("type" to "text", "text" to id, "timestamp" to Date(time))))
        conversation("older-${me.authId}", mapOf(me.authId to true, "other" to true), 1_000)
        conversation("newer-${me.authId}", mapOf(me.authId to true), 2_000)
        // The newest conversation does not list this user as a member and must be left out.
        conversation("foreign-${me.authId}", mapOf("other" to true), 3_000)
        var listed: List<Conversation>? = null
        // Earlier snapshots may still hold fewer conversations, so only a list of two is kept.
        val registration = contacts.listenToConversations { listed = it.takeIf { it.size == 2 } }
        // Sorted by last-message time, newest first: the one at 2000 ms comes before the one at
        // 1000 ms.
        assertEquals(listOf("newer-${me.authId}", "older-${me.authId}"), await { listed }.map { it.conversationId })
        registration.remove()
    }

    @Test
    fun aContactsErrorKeepsTheStoredContactsAndReachesNoCallback() {
        savedContact("Camille", "Marchetti")
        var listed: List<Contact>? = null
        val registration = contacts.listenToContacts { listed = it }
        // Waits for a non-empty list, so the store has been filled before the error arrives.
        val names = await { listed?.takeIf { it.isNotEmpty() } }.map { it.fullName }
        registration.remove()
        var afterError: Any? = null
        // what Firestore delivers when the query fails, e.g. on a permission denied
        FirestoreContacts.ContactsListener<Any> { afterError = it; Unit }.onEvent(null, denied)
        // The error must neither call back nor clear the contacts ContactStore already holds.
        assertNull(afterError)
        assertEquals(names, ContactStore.instance.contacts.map { it.fullName })
    }

    @Test
    fun aConversationsErrorReachesNoCallback() {
        var afterError: Any? = null
        FirestoreContacts.ConversationsListener<Any> { afterError = it; Unit }.onEvent(null, denied)
        assertNull(afterError)
    }

    @Test
    fun networkingIsSwitchedOnAndOff() {
        val me = savedContact("Camille", "Marchetti")
        var current: Contact? = null
        // Follows the signed-in user's contact; each change replaces current.
        val registration = contacts.listenToCurrentContact { current = it }
        contacts.setNetworkEnabledTask(true, null)
        // Switching on must reach the listener for this user, and SelectedContact must hold that
        // same user.
        assertTrue(await { current?.takeIf { it.isNetworkEnable } }.authId == me.authId)
        assertEquals(me.authId, SelectedContact.instance.currentContact!!.authId)
        contacts.setNetworkEnabledTask(false, null)
        // Switching off shows up as a later snapshot with networking off.
        await { current?.takeIf { !it.isNetworkEnable } }
        registration.remove()
    }

    @Test
    fun theUserGoesOfflineWhenTheServiceRuns() {
        val me = savedContact("Camille", "Marchetti")
        var online = false
        // Marks the user active and waits for the write's callback before the service runs.
        contacts.setNetworkActive(true) { online = true }
        await { online.takeIf { it } }
        val service = Robolectric.buildService(UserOfflineStatusSetterService::class.java).create().get()
        // The service stops itself when it is done. Only then is the document read, and it must
        // show the user inactive.
        await { shadowOf(service).isStoppedBySelf.takeIf { it } }
        assertEquals(false, userField(me, "isNetworkActive"))
    }
}
