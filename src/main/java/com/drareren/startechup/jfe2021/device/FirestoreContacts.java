/*
 * Reads and writes user and conversation documents in Firestore. The three listen methods register
 * snapshot listeners and return the ListenerRegistration, which the caller keeps in order to stop
 * the updates. The contact listeners refresh the shared ContactStore or SelectedContact before
 * invoking their callback, and conversations are sorted newest first. saveContact chains an FCM
 * token fetch into a transaction that writes the whole user document. The network methods run
 * transactions that update one boolean flag on the signed-in user's document.
 * listenToCurrentContact and both network writes need a signed-in FirebaseAuth user, and the user
 * document must exist before a flag can be updated.
 */
package com.drareren.startechup.jfe2021.device;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.messaging.FirebaseMessaging;
import com.drareren.startechup.jfe2021.repository.networking.ChatMessage;
import com.drareren.startechup.jfe2021.repository.networking.ContactStore;
import com.drareren.startechup.jfe2021.repository.networking.Contact;
import com.drareren.startechup.jfe2021.repository.networking.Conversation;
import com.drareren.startechup.jfe2021.repository.networking.SelectedContact;
import com.drareren.startechup.jfe2021.repository.networking.SnapshotParser;
import com.drareren.startechup.jfe2021.transform.DocumentTransformsKt;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class FirestoreContacts {

    /**
     * Created once in the static initializer; the constructor is private, so every listener and
     * caller shares this instance.
     */
    public static final FirestoreContacts INSTANCE;

    static {
        INSTANCE = new FirestoreContacts();
    }

    private FirestoreContacts() {
    }

    /**
     * Parses the snapshot, sorts the contacts by full name and publishes them to ContactStore
     * before returning them to the listener.
     */
    private final List<Contact> buildContacts(QuerySnapshot snapshot) {
        List<Contact> contacts = CollectionsKt.toMutableList(SnapshotParser.INSTANCE.toContacts(snapshot));
        // Lists of zero or one contact are already in order, so sorting is skipped.
        if (contacts.size() > 1) {
            CollectionsKt.sortWith(contacts, new ContactNameComparator<>());
        }

        // Replaces the shared contact list on every snapshot, so ContactStore always holds the
        // latest sorted result when the callback runs.
        ContactStore.instance.setContacts(contacts);
        return contacts;
    }

    private final List<Conversation> buildConversations(QuerySnapshot snapshot) {
        // sortedWith returns a new list, leaving whatever SnapshotParser produced untouched;
        // ContactStore is not updated for conversations.
        return CollectionsKt.sortedWith(SnapshotParser.INSTANCE.toConversations(snapshot), new ConversationRecencyComparator<>());
    }

    /**
     * The FCM token is fetched first, and the user document is written only when that succeeds.
     * If the token fetch fails nothing is written, and onComplete is called all the same, as it is
     * when the write fails, so the caller never waits on a failure.
     */
    public final void saveContact(Contact contact, Function0<Unit> onComplete) {
        Intrinsics.checkNotNullParameter(contact, "contact");
        Intrinsics.checkNotNullParameter(onComplete, "onComplete");
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        Task<String> tokenTask = messaging.getToken();
        tokenTask.addOnSuccessListener(new TokenSaveListener<>(contact, onComplete));
        tokenTask.addOnFailureListener(e -> onComplete.invoke());
    }

    public final ListenerRegistration listenToContacts(Function1<? super List<Contact>, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        // The query orders by fullName on the server, and buildContacts sorts again locally after
        // parsing.
        ListenerRegistration registration = FirebaseFirestore.getInstance().collection("users").orderBy("fullName")
            .addSnapshotListener(new ContactsListener<>(callback));
        return registration;
    }

    public final ListenerRegistration listenToConversations(Function1<? super List<Conversation>, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();
        // The query matches conversations whose members map has the current uid set to true; the
        // uid is read once, when the listener is registered.
        String currentUserUid = currentUser != null ? currentUser.getUid() : null;
        ListenerRegistration registration = FirebaseFirestore.getInstance()
            .collection("conversations")
            .whereEqualTo("members." + currentUserUid, true)
            .addSnapshotListener(new ConversationsListener<>(callback));
        return registration;
    }

    public final ListenerRegistration listenToCurrentContact(Function1<? super Contact, Unit> handler) {
        Intrinsics.checkNotNullParameter(handler, "handler");
        CollectionReference users = FirebaseFirestore.getInstance().collection("users");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();
        String currentUserUid;
        if (currentUser != null) {
            currentUserUid = currentUser.getUid();
        } else {
            currentUserUid = null;
        }
        // Precondition: a user must be signed in, otherwise checkNotNull throws a
        // NullPointerException before any listener is registered.
        Intrinsics.checkNotNull(currentUserUid);
        DocumentReference currentUserDoc = users.document(currentUserUid);
        // The listener watches only the signed-in user's own document under users, keyed by that
        // uid.
        ListenerRegistration registration = currentUserDoc.addSnapshotListener(new ContactListener<>(handler));
        return registration;
    }

    // Default-argument variant: the callback is dropped when bit 2 of the mask is set.
    public static Task setNetworkEnabledTaskWithDefaults(FirestoreContacts target,
                                                         boolean enabled,
                                                         Function0 callback,
                                                         int mask,
                                                         Object marker) {
        // The marker argument is never read; for example mask 2 turns the call into
        // setNetworkEnabledTask(enabled, null), and mask 0 keeps the given callback.
        if ((mask & 2) != 0) {
            callback = null;
        }

        return target.setNetworkEnabledTask(enabled, callback);
    }

    /**
     * Writes isNetworkEnable for the signed-in user in a transaction. The callback runs only on
     * success, and the returned Task lets the caller see failures, which the callback never
     * reports.
     */
    public final Task<Transaction> setNetworkEnabledTask(boolean enabled, Function0<Unit> callback) {
        Task<Transaction> task = FirebaseFirestore.getInstance().runTransaction(new NetworkEnableTransaction(enabled))
            .addOnCompleteListener(new NetworkEnableCompletion(callback));
        return task;
    }

    // Default-argument variant: the callback is dropped when bit 2 of the mask is set.
    public static void setNetworkActiveWithDefaults(FirestoreContacts target,
                                                    boolean enabled,
                                                    Function0 callback,
                                                    int mask,
                                                    Object marker) {
        // As above, mask 2 makes this behave like setNetworkActive(enabled, null), and marker is
        // ignored.
        if ((mask & 2) != 0) {
            callback = null;
        }

        target.setNetworkActive(enabled, callback);
    }

    /**
     * Same pattern for the isNetworkActive flag, but no Task is returned, so a failed write leaves
     * the caller with no signal at all.
     */
    public final void setNetworkActive(boolean enabled, Function0<Unit> callback) {
        FirebaseFirestore.getInstance().runTransaction(new NetworkActiveTransaction(enabled))
            .addOnCompleteListener(new NetworkActiveCompletion(callback));
    }

    /**
     * Orders contacts by getFullName through compareValues, which puts a null name before any
     * non-null name.
     */
    public static final class ContactNameComparator<T> implements Comparator<T> {

        public ContactNameComparator() {
        }

        @Override
        public final int compare(T first, T second) {
            // The casts assume every element is a Contact; another element type fails with
            // ClassCastException during sorting.
            return ComparisonsKt.compareValues(((Contact) first).getFullName(), ((Contact) second).getFullName());
        }
    }

    // Orders conversations by the time of their last message, newest first.
    public static final class ConversationRecencyComparator<T> implements Comparator<T> {

        public ConversationRecencyComparator() {
        }

        @Override
        public final int compare(T first, T second) {
            ChatMessage secondMessage = ((Conversation) second).getLastMessage();
            Long firstTime = null;
            Date secondTimestamp;
            Long secondTime;
            if (secondMessage != null && (secondTimestamp = secondMessage.getTimestamp()) != null) {
                secondTime = secondTimestamp.getTime();
            } else {
                secondTime = null;
            }
            ChatMessage firstMessage = ((Conversation) first).getLastMessage();
            if (firstMessage != null) {
                Date firstTimestamp = firstMessage.getTimestamp();
                if (firstTimestamp != null) {
                    firstTime = firstTimestamp.getTime();
                }
            }
            // The arguments are swapped to get descending order: times 100 and 200 give
            // compareValues(200, 100) > 0, so the 200 conversation comes first. compareValues
            // treats null as smallest, so conversations with no last message or timestamp sort
            // last.
            return ComparisonsKt.compareValues(secondTime, firstTime);
        }
    }

    /**
     * Listens to the signed-in user's document and publishes each parsed contact.
     */
    static final class ContactListener<T> implements EventListener<DocumentSnapshot> {

        final Function1 callback;

        ContactListener(Function1 callback) {
            this.callback = callback;
        }

        @Override
        public final void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException exception) {
            // A null snapshot, as on an error event, is ignored without reading the exception.
            if (snapshot != null) {
                Contact contact = DocumentTransformsKt.transformToContact(snapshot);
                // When transformToContact yields null, neither SelectedContact nor the callback is
                // touched, so both keep the previous contact.
                if (contact != null) {
                    // SelectedContact is updated before the callback, so code run from the
                    // callback already sees the new contact there.
                    SelectedContact.instance.setCurrentContact(contact);
                    this.callback.invoke(contact);
                }
            }

        }
    }

    static final class ContactsListener<T> implements EventListener<QuerySnapshot> {

        /**
         * Receives the sorted contact list; declared raw, so the list type is not checked here.
         */
        final Function1 callback;

        ContactsListener(Function1 callback) {
            this.callback = callback;
        }

        @Override
        public final void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException exception) {
            // An error event brings no snapshot: ContactStore and the callback keep what they had.
            if (exception != null) {
                return;
            }
            // Every snapshot goes through buildContacts, which updates ContactStore before the
            // callback is invoked.
            this.callback.invoke(FirestoreContacts.INSTANCE.buildContacts(snapshot));
        }
    }

    static final class ConversationsListener<T> implements EventListener<QuerySnapshot> {

        final Function1 callback;

        ConversationsListener(Function1 callback) {
            this.callback = callback;
        }

        @Override
        public final void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException exception) {
            // An error event brings no snapshot, so the callback keeps the conversations it had.
            if (exception != null) {
                return;
            }
            // Conversation snapshots change no shared state; only the callback sees the sorted
            // list.
            this.callback.invoke(FirestoreContacts.INSTANCE.buildConversations(snapshot));
        }
    }

    /**
     * Runs the optional callback after the isNetworkActive transaction; failures and a null
     * callback both end with nothing invoked.
     */
    static final class NetworkActiveCompletion implements OnCompleteListener<Transaction> {

        final Function0<Unit> callback;

        NetworkActiveCompletion(Function0<Unit> callback) {
            this.callback = callback;
        }

        @Override
        public final void onComplete(Task<Transaction> it) {
            Intrinsics.checkNotNullParameter(it, "it");
            if (it.isSuccessful()) {
                Function0<Unit> onDone = this.callback;
                if (onDone != null) {
                    onDone.invoke();
                }
            }

        }
    }

    /**
     * Transaction body for setNetworkActive; Firestore may run it more than once when the
     * transaction is retried, so each run looks up the user again.
     */
    static final class NetworkActiveTransaction implements Transaction.Function<Transaction> {

        final boolean enabled;

        NetworkActiveTransaction(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public Transaction apply(Transaction transaction) {
            this.writeNetworkActive(transaction);
            return transaction;
        }

        public final Transaction writeNetworkActive(Transaction transaction) {
            Intrinsics.checkNotNullParameter(transaction, "transaction");
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = auth.getCurrentUser();
            String firebaseAuthCurrentUserUid = currentUser != null
               ? currentUser.getUid()
               : null;
            // Throws NullPointerException inside the transaction when no user is signed in, which
            // makes the transaction fail and skips the callback.
            Intrinsics.checkNotNull(firebaseAuthCurrentUserUid);
            DocumentReference userDoc = FirebaseFirestore.getInstance().collection("users")
                                            .document(firebaseAuthCurrentUserUid);
            // update, unlike set, fails when the document is missing and changes only the named
            // field; other user fields stay as they are.
            transaction.update(userDoc, MapsKt.mapOf(TuplesKt.to("isNetworkActive", this.enabled)));
            return transaction;
        }
    }

    /**
     * Completion handler for setNetworkEnabledTask: only a successful transaction runs the
     * optional callback.
     */
    static final class NetworkEnableCompletion implements OnCompleteListener<Transaction> {

        final Function0<Unit> callback;

        NetworkEnableCompletion(Function0<Unit> callback) {
            this.callback = callback;
        }

        @Override
        public final void onComplete(Task<Transaction> it) {
            Intrinsics.checkNotNullParameter(it, "it");
            if (it.isSuccessful()) {
                Function0<Unit> onDone = this.callback;
                if (onDone != null) {
                    onDone.invoke();
                }
            }

        }
    }

    /**
     * Transaction body for setNetworkEnabledTask, writing the isNetworkEnable flag on the
     * signed-in user's document.
     */
    static final class NetworkEnableTransaction implements Transaction.Function<Transaction> {

        final boolean enabled;

        NetworkEnableTransaction(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public Transaction apply(Transaction transaction) {
            this.writeNetworkEnable(transaction);
            return transaction;
        }

        public final Transaction writeNetworkEnable(Transaction transaction) {
            Intrinsics.checkNotNullParameter(transaction, "transaction");
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = auth.getCurrentUser();
            String firebaseAuthCurrentUserUid = currentUser != null
               ? currentUser.getUid()
               : null;
            // As with the active flag, a missing signed-in user makes this throw and the
            // transaction fail.
            Intrinsics.checkNotNull(firebaseAuthCurrentUserUid);
            DocumentReference userDoc = FirebaseFirestore.getInstance().collection("users")
                                            .document(firebaseAuthCurrentUserUid);
            transaction.update(userDoc, MapsKt.mapOf(TuplesKt.to("isNetworkEnable", this.enabled)));
            return transaction;
        }
    }

    /**
     * Second stage of saveContact: receives the FCM token and writes the contact's user document
     * with it.
     */
    static final class TokenSaveListener<TResult> implements OnSuccessListener<String> {

        final Contact contact;

        final Function0<Unit> onComplete;

        TokenSaveListener(Contact contact, Function0<Unit> onComplete) {
            this.contact = contact;
            this.onComplete = onComplete;
        }

        @Override
        public final void onSuccess(String token) {
            // The document id is the contact's authId, not the FirebaseAuth current user, so any
            // contact with an authId can be written.
            DocumentReference userDocument = FirebaseFirestore.getInstance()
               .collection("users")
               .document(this.contact.getAuthId());
            FirebaseFirestore.getInstance().runTransaction(new Transaction.Function<Void>() {
                                                @Override
                                                public final Void apply(Transaction transaction) {
                                                    Intrinsics.checkNotNullParameter(transaction, "transaction");
                                                    // set without merge replaces the whole document, so
                                                    // saving again resets createdAt and sets both
                                                    // network flags back to false.
                                                    Map map = new HashMap();
                                                    map.put("firebaseInstanceIdToken", token);
                                                    map.put("authId",
                                                             TokenSaveListener.this.contact
                                                                .getAuthId());
                                                    map.put("firstName",
                                                             TokenSaveListener.this.contact
                                                                .getFirstName());
                                                    map.put("lastName",
                                                             TokenSaveListener.this.contact
                                                                .getLastName());
                                                    map.put("fullName",
                                                             TokenSaveListener.this.contact
                                                                .getFullName());
                                                    // The sentinel is replaced by the server's time when
                                                    // the write commits, not the device clock.
                                                    FieldValue serverTimestamp = FieldValue.serverTimestamp();
                                                    map.put("createdAt", serverTimestamp);
                                                    map.put("isNetworkEnable", false);
                                                    map.put("isNetworkActive", false);
                                                    transaction.set(userDocument, map);
                                                    // The transaction produces no value; completion is
                                                    // reported through the listeners below.
                                                    return null;
                                                }
                                             })
               .addOnCompleteListener(new OnCompleteListener<Void>() {
                     @Override
                     public final void onComplete(Task<Void> it) {
                         Intrinsics.checkNotNullParameter(it, "it");
                         // A failed transaction reaches onComplete through the failure listener.
                         if (it.isSuccessful()) {
                             TokenSaveListener.this.onComplete
                                .invoke();
                         }

                     }
                  })
               .addOnFailureListener(e -> TokenSaveListener.this.onComplete.invoke());
        }
    }
}
