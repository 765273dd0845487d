/*
 * Opens a Firestore-backed chat between the current contact and one or more recipients, given
 * either a ready conversation or a recipient list as JSON intent extras written by the companion's
 * start functions. onCreate resolves the conversation in one of three ways: it uses the one passed
 * in, looks up a private conversation both sides already share, or creates a new one in a batch.
 * Only then does it load the newest page of messages, attach a live listener and wire the inputs.
 * Paging and the live listener both merge into one newest-first messages list, and that list feeds
 * the adapter. Each send writes the message, the conversation's lastMessage and, for private
 * chats, the members' private-conversation index in one batch.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.LoadingCallback
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.databinding.ActivityChatBinding
import com.drareren.startechup.jfe2021.repository.networking.ChatMessage
import com.drareren.startechup.jfe2021.repository.networking.ChatMessageParser
import com.drareren.startechup.jfe2021.repository.networking.Contact
import com.drareren.startechup.jfe2021.repository.networking.ContactStore
import com.drareren.startechup.jfe2021.repository.networking.Conversation
import com.drareren.startechup.jfe2021.repository.networking.SelectedContact
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.transform.DocumentTransformsKt
import com.drareren.startechup.jfe2021.ui.networking.adapters.ChatMessageAdapter
import commons.ui.view.ext.hide
import commons.ui.view.ext.showIf
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import java.util.HashMap

/**
 * Declares the NETWORKING sync task and LIST screen mode to the base shell. The base class
 * supplies callback, listBinding, setActionBarTitle and onInitView.
 */
class ChatActivity : BaseShellActivity() {

    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Newest message sits at index 0, because pages arrive in descending timestamp order and are
     * appended, while live additions are inserted at 0. Paging, the snapshot listener and the
     * adapter all share this same list.
     */
    private val messages = mutableListOf<ChatMessage>()

    private lateinit var binding: ActivityChatBinding
    private var messageAdapter = ChatMessageAdapter()
    /**
     * Set only inside the getOrCreateConversation callback in onCreate. Anything that reads it
     * (paging, sending, markAsSeen, uploads) must run after that point or it throws.
     */
    private lateinit var conversation: Conversation
    /**
     * Watches the current user's document for network status; removed in onDestroy.
     */
    private var userListener: ListenerRegistration? = null
    /**
     * Stays null until the first page has loaded. The scroll listener uses that null to decide
     * whether a later page load must also start live listening.
     */
    private var messagesListener: ListenerRegistration? = null
    /**
     * Paging cursor: the oldest document of the last page loaded. While it is null the query
     * starts from the newest message, and loadOlderMessages scrolls to the bottom only in that
     * case.
     */
    private var lastDocument: DocumentSnapshot? = null
    private var keyboardVisible = false
    /**
     * Blocks overlapping page loads fired by repeated scroll-state events. A page that comes back
     * empty leaves it true, but endReached is set in that case and also stops further loads.
     */
    private var loadingMessages = false
    /**
     * Set once a page returns fewer than QUERY_PAGE_SIZE documents or none at all. After that,
     * scrolling never queries again.
     */
    private var endReached = false

    /**
     * Called once the conversation is known, because every handler it installs reads conversation.
     */
    private fun setupListeners() {
        setupKeyboardListener()
        setupRecycler()
        binding.buttonSend.setOnClickListener {
            sendTextFromInput()
        }
        binding.buttonCamera.setOnClickListener {
            openCamera()
        }
        binding.buttonGallery.setOnClickListener {
            pickImage()
        }
    }

    /**
     * When the intent carried a conversation, the contacts list is not used at all. Otherwise the
     * lookup or creation is asynchronous, and onSuccess runs later on a Firestore callback.
     */
    private fun getOrCreateConversation(conversation: Conversation?, contacts: List<Contact>, onSuccess: (Conversation) -> Unit) {
        if (conversation != null) {
            onSuccess(conversation)
        } else {
            findOrCreateConversation(contacts, onSuccess)
        }
    }

    private fun setupKeyboardListener() {
        binding.chatRootView.viewTreeObserver.addOnGlobalLayoutListener(
                object: ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // A height difference above 300 is taken as the keyboard being shown.
                        // scrollToPosition(0) runs only on the change from hidden to shown, not on
                        // every layout pass.
                        val heightDiff = binding.chatRootView.rootView.height - binding.chatRootView.height
                        if (heightDiff > 300) {
                            if (!keyboardVisible) {
                                keyboardVisible = true
                                // With the reversed layout, position 0 is the newest message at
                                // the bottom, so this keeps it visible above the keyboard.
                                binding.recycleViewMessage.scrollToPosition(0)
                            }
                        } else {
                            keyboardVisible = false
                        }
                    }
                }
        )
    }

    /**
     * Reverse layout plus stackFromEnd puts index 0 (newest) at the bottom, with higher positions
     * further up and older. The highest position is therefore the oldest loaded message, at the
     * top of the screen.
     */
    private fun setupRecycler() {
        messageAdapter.setOnImageClickListener { bitmap, view ->
            ActivityImageViewer.show(
                    WeakReference(this@ChatActivity),
                    bitmap,
                    view
            )
        }
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.setStackFromEnd(true)
        linearLayoutManager.setReverseLayout(true)
        binding.recycleViewMessage.layoutManager = linearLayoutManager
        binding.recycleViewMessage.adapter = messageAdapter
        binding.recycleViewMessage.addOnScrollListener(
                object: RecyclerView.OnScrollListener() {

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        val layoutManager = recyclerView.layoutManager
                        val itemCount = layoutManager?.itemCount
                        val lastVisible = linearLayoutManager.findLastVisibleItemPosition()
                        // load the next page once the list end is reached
                        if (!endReached && !loadingMessages && itemCount == lastVisible + 1) {
                            // If live listening has not started yet (the first page failed), the
                            // listener is started after this page succeeds. Otherwise no follow-up
                            // is passed.
                            loadOlderMessages(if (messagesListener == null) ({ startListeningMessages() }) else null)
                        }
                    }
                }
        )
    }

    /**
     * The first page is fetched before the listener is attached. The listener's first snapshot
     * reports every stored message as ADDED, and handleSnapshotChanges skips those already in
     * messages.
     */
    private fun loadInitialMessages() {
        loadOlderMessages {
            startListeningMessages()
        }
    }

    /**
     * The picked image comes back to onActivityResult under RESULT_CODE_GALLERY as data.data.
     */
    private fun pickImage() {
        startActivityForResult(
                Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                ),
                RESULT_CODE_GALLERY
        )
    }

    private fun updateTitle() {
        val title = conversationTitle(conversation)
        setTitle(title)
        setActionBarTitle(title)
    }

    private fun sendTextFromInput() {
        // The predicate strips spaces and all control characters below it from both ends. Input
        // made only of those sends nothing and leaves the field as typed.
        val text = binding.editTextInput.text.toString().trim { it <= ' ' }
        if (text.isNotEmpty()) {
            binding.editTextInput.clearFocus()
            sendText(text)
        }
    }

    /**
     * The result returns under RESULT_CODE_CAMERA, with the image location in the path extras read
     * by onActivityResult.
     */
    private fun openCamera() {
        CameraActivity.LAUNCHER.start(
                WeakReference(this@ChatActivity),
                RESULT_CODE_CAMERA
        )
    }

    /**
     * Newest-first pages of QUERY_PAGE_SIZE. Example: the first call has no cursor and returns the
     * 10 newest messages; the next starts after the 10th, which is the oldest of that page.
     */
    private fun buildMessagesQuery(conversationId: String): Query {
        var query = FirebaseFirestore.getInstance()
                .collection("conversations")
                .document(conversationId)
                .collection("messages")
                .orderBy("timestamp", Query.Direction.DESCENDING)

        if (lastDocument != null) {
            query = query.startAfter(lastDocument!!)
        }
        return query.limit(QUERY_PAGE_SIZE)
    }

    /**
     * Reuses an existing private conversation when one is found, so repeated chats with the same
     * single recipient land in the same document.
     */
    private fun findOrCreateConversation(contacts: List<Contact>, onSuccess: (Conversation) -> Unit) {
        findPrivateConversation(contacts) { found ->
            if (found != null) {
                onSuccess(found)
            } else {
                createConversation(contacts, onSuccess)
            }
        }
    }

    /**
     * Private conversation ids are the keys of each contact's privateConversationId map. An id
     * present in both the current contact's map and the recipient's marks a chat they share; if
     * several match, the first in the intersection's order is fetched. currentContact must be set,
     * or the !! throws.
     */
    private fun findPrivateConversation(contacts: List<Contact>, onResult: (Conversation?) -> Unit) {
        if (contacts.size == 1) {
            val myself = SelectedContact.instance.currentContact
            val myPrivateConversationIds: Set<String> = myself!!.privateConversationId.keys
            val targetIds = contacts[0].privateConversationId.keys
            val commonConversationIds = myPrivateConversationIds
                    .toList()
                    .intersect(targetIds.toList())
            if (commonConversationIds.isNotEmpty()) {
                val conversationId = commonConversationIds.first()
                firestore.collection("conversations")
                        .document(conversationId)
                        .get()
                        .addOnSuccessListener(ConversationLookupListener(onResult))
            } else {
                onResult(null)
            }
        }
        // With more recipients there is no private conversation to look up, so a new one is made.
        else onResult(null)
    }

    /**
     * Folds one snapshot's changes into messages, refreshes the adapter at most once, then scrolls
     * and marks as seen. Additions already contained are skipped. A non-empty list takes an
     * addition at index 0 only when its timestamp is after messages.last(), the entry at the end
     * of the list; one with a null timestamp always passes that check.
     */
    private fun handleSnapshotChanges(snapshot: QuerySnapshot) {
        var isMyMessage = false
        // Overwritten by each added message, so it reflects the last one added in this snapshot.
        var hasIncomingMessage = false
        var updateList = false
        for (change in snapshot.documentChanges) {
            val message = ChatMessageParser.parseMessage(change.document)
            if (change.type == DocumentChange.Type.ADDED) {
                if (messages.contains(message)) {
                    continue
                }
                if (messages.isEmpty()) {
                    messages.add(message)
                    hasIncomingMessage = !isOwnMessage(message)
                    updateList = true
                } else {
                    val latestMessage = messages.last()
                    if (message.timestamp != null && message.timestamp!!.compareTo(latestMessage.timestamp) <= 0) {
                        continue
                    }
                    messages.add(0, message)
                    hasIncomingMessage = !isOwnMessage(message)
                    isMyMessage = isOwnMessage(message)
                    updateList = true
                }
            } else if (change.type == DocumentChange.Type.MODIFIED) {
                // MODIFIED and REMOVED find the entry through ChatMessage equality, as contains
                // does above.
                val index = messages.indexOf(message)
                messages[index] = message
                updateList = true
            } else if (change.type == DocumentChange.Type.REMOVED) {
                messages.remove(message)
                updateList = true
            }
        }
        if (updateList) {
            messageAdapter.setMessages(messages)
        }
        // Own sends scroll the bottom (position 0) into view; incoming ones only update the seen
        // flag.
        if (isMyMessage) {
            binding.recycleViewMessage.smoothScrollToPosition(0)
        }
        if (hasIncomingMessage) {
            markAsSeen()
        }
    }

    /**
     * Listens to the whole messages collection, with no ordering or limit. Events whose snapshot
     * is null, which includes errors, are ignored.
     */
    private fun startListeningMessages() {
        // A chat left before its first page arrived has nothing to listen for: onDestroy has run.
        if (isDestroyed) return
        messagesListener =
                firestore.collection("conversations")
                        .document(conversation.conversationId)
                        .collection("messages")
                        .addSnapshotListener(object : EventListener<QuerySnapshot> {
                            override fun onEvent(
                                    snapshot: QuerySnapshot?,
                                    error: FirebaseFirestoreException?
                            ) {
                                if (snapshot != null) {
                                    handleSnapshotChanges(snapshot)
                                }
                            }
                        })
    }

    /**
     * The TypeToken keeps the List<Contact> element type for Gson. Without the extra the result is
     * an empty list, not null.
     */
    private fun readRecipientContacts(intent: Intent): List<Contact> {
        return if (intent.hasExtra(KEY_RECIPIENT_CONTACTS)) {
            val contactsJson = intent.getStringExtra(KEY_RECIPIENT_CONTACTS)
            val type = object: TypeToken<List<Contact>>() {}.type
            Gson().fromJson<List<Contact>>(contactsJson, type)
        } else {
            ArrayList<Contact>()
        }
    }

    /**
     * Null when the extra is absent; onCreate then falls back to the recipient list.
     */
    private fun readConversationFromIntent(intent: Intent): Conversation? {
        var conversation: Conversation? = null
        if (intent.hasExtra(KEY_CONVERSATION)) {
            val conversationJson = intent.getStringExtra(KEY_CONVERSATION)
            conversation = Gson().fromJson(conversationJson, Conversation::class.java)
        }
        return conversation
    }

    /**
     * Counts recipients only, without the current contact: 2 or more recipients give a group, and
     * 1 gives a private conversation.
     */
    private fun conversationTypeFor(contacts: List<Contact>): String {
        return if (contacts.size > 1) {
            CONVERSATION_TYPE_GROUP
        } else CONVERSATION_TYPE_FOR_TWO
    }

    /**
     * Any type other than group gets the private welcome type.
     */
    private fun welcomeMessageType(conversationType: String): String {
        return when (conversationType) {
            CONVERSATION_TYPE_GROUP -> MESSAGE_TYPE_WELCOME_GROUP
            CONVERSATION_TYPE_FOR_TWO -> MESSAGE_TYPE_WELCOME
            else -> MESSAGE_TYPE_WELCOME
        }
    }

    /**
     * A group's name is the comma-joined full names of the ContactStore contacts whose authId is a
     * member key; members not in the store are left out. Example: members a and b, stored as Ann
     * and Bob, give "Ann, Bob". Private conversations get an empty name.
     */
    private fun buildConversationName(
            memberIds: Map<String, Boolean>,
            conversationType: String
    ): String {
        return when (conversationType) {
            CONVERSATION_TYPE_GROUP -> {
                val contacts = ContactStore.instance.contacts
                contacts.filter { memberIds.containsKey(it.authId) }
                        .joinToString(", ") { it.fullName }
            }
            else -> ""
        }
    }

    /**
     * The dotted path updates the nested entry lastMessage.seenStatus.<uid> without replacing the
     * rest of lastMessage. Example: uid u1 gives the key "lastMessage.seenStatus.u1". Failures are
     * only printed.
     */
    private fun markAsSeen() {
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val seenKey = "$KEY_LAST_MESSAGE.$FIELD_SEEN_STATUS.$uid"
        val update: Map<String, Any> = HashMap(
                mapOf(
                        Pair(seenKey, true)
                )
        )
        firestore.collection("conversations")
                .document(conversation.conversationId)
                .update(update)
                .addOnCompleteListener(object : OnCompleteListener<Void> {

                    override fun onComplete(task: Task<Void>) {
                        task.exception?.printStackTrace()
                    }
                })
    }

    /**
     * Builds one message map and commits it as a single batch. Image messages keep their content
     * under photoUrl, text messages under text. The timestamp is a server timestamp, so ordering
     * follows server time. A missing current contact sends empty name and sender id.
     */
    private fun sendMessage(content: String, type: String) {
        val sender = SelectedContact.instance.currentContact
        val senderName = sender?.fullName
                ?: ""
        val senderId = sender?.authId
                ?: ""
        val conversationId = conversation.conversationId
        val messageData: MutableMap<String, Any> = HashMap()
        messageData[FIELD_MESSAGE_TYPE] = type
        if (MESSAGE_TYPE_IMAGE == type) {
            messageData[FIELD_PHOTO_URL] = content
        } else if (MESSAGE_TYPE_TEXT == type) {
            messageData[FIELD_TEXT] = content
        }
        messageData[FIELD_FULL_NAME] = senderName
        messageData[FIELD_SENDER_ID] = senderId
        messageData[FIELD_TIMESTAMP] = FieldValue.serverTimestamp()

        // The batch commits the message, the lastMessage copy and any index updates together or
        // not at all.
        val batch = firestore.batch()
        val messageRef = firestore.collection(KEY_CONVERSATIONS)
                .document(conversationId)
                .collection(KEY_MESSAGES)
                .document()
        // message, written before the seen status is added
        batch.set(messageRef, messageData)

        val seenStatus: HashMap<String, Any> = HashMap()
        // Every member is marked unseen except the sender. Example: members a and me give {a:
        // false, me: true}.
        for (memberId in conversation.memberIds) {
            val myself = SelectedContact.instance.currentContact
            seenStatus[memberId] = myself?.authId == memberId
        }
        messageData[FIELD_SEEN_STATUS] = seenStatus
        val conversationUpdate: MutableMap<String, Any> = HashMap()
        conversationUpdate[KEY_LAST_MESSAGE] = messageData

        // conversation lastMessage update
        var conversationRef = firestore.collection(KEY_CONVERSATIONS)
                .document(conversationId)
        batch.update(conversationRef, conversationUpdate)

        // private conversation ids
        if (conversation.type == CONVERSATION_TYPE_FOR_TWO) {
            // Stamping each member's privateConversationId entry keeps the index that
            // findPrivateConversation intersects on up to date.
            for (memberId in conversation.memberIds) {
                conversationRef = firestore.collection(KEY_USERS)
                        .document(memberId)
                batch.update(
                        conversationRef,
                        hashMapOf<String, Any>(
                                "$KEY_PRIVATE_CONVERSATION_ID.$conversationId" to FieldValue.serverTimestamp()
                        )
                )
            }
        }

        batch.commit()
                .addOnSuccessListener { Log.d(TAG, "message posted") }
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        exception.printStackTrace()
                    }
                })
    }

    private fun sendText(text: String) {
        binding.editTextInput.setText("")
        sendMessage(text, MESSAGE_TYPE_TEXT)
    }

    /**
     * Appends the next older page to the end of messages and moves the cursor to that page's last
     * document. Example: a page of 7 documents (< 10) sets endReached. onSuccess runs on every
     * successful query, including an empty first page, so live listening starts even in an empty
     * chat. A failure skips onSuccess.
     */
    private fun loadOlderMessages(onSuccess: (() -> Unit)?) {
        loadingMessages = true
        buildMessagesQuery(conversation.conversationId)
                .get().addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                    override fun onSuccess(snapshot: QuerySnapshot?) {
                        val documents = snapshot!!.documents
                        if (documents.isNotEmpty()) {
                            val snapshotList = ChatMessageParser.parseMessages(snapshot)
                            messages.addAll(snapshotList)
                            messageAdapter.setMessages(messages)
                            if (lastDocument == null) {
                                binding.recycleViewMessage.scrollToPosition(0)
                            }
                            lastDocument = snapshot.documents.last()
                            loadingMessages = false
                            if (snapshot.documents.size < QUERY_PAGE_SIZE) {
                                endReached = true
                            }
                        } else {
                            endReached = true
                        }
                        onSuccess?.invoke()
                    }
                }).addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        exception.printStackTrace()
                        // Paging may ask again; a first page that failed starts the live listener
                        // once a later paging brings it.
                        loadingMessages = false
                    }
                })
    }

    private fun sendImageMessage(url: String) {
        sendMessage(url, MESSAGE_TYPE_IMAGE)
    }

    /**
     * Each file path is unique per conversation and per millisecond. The message holding the
     * storage reference is sent once putFile has succeeded, so no message points at a file that
     * never came. The adapter is reset on success so that images can be loaded again.
     */
    private fun uploadImage(data: Uri) {
        val storage = FirebaseStorage.getInstance()
        val imagesRef = storage.getReference(
                "chat-images/${conversation
                        .conversationId}/${Date().time}"
        )
        val imageUploadTask = imagesRef.putFile(data)
        imageUploadTask
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        exception.printStackTrace()
                    }
                })
        imageUploadTask
                .addOnSuccessListener {
                    // The message stores the reference's string form, not a download URL.
                    sendImageMessage(imagesRef.toString())
                    messageAdapter.setMessages(messages)
                }
    }

    /**
     * Shows the input only while the user's contact record has isNetworkEnable true. It starts
     * from the cached current contact, then follows the live user document. A null snapshot or a
     * record that cannot be turned into a contact hides it.
     */
    private fun observeNetworkStatus() {
        binding.linearInputContainer.showIf(SelectedContact.instance.currentContact!!.isNetworkEnable)
        userListener = firestore.collection(KEY_USERS)
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .addSnapshotListener(object : EventListener<DocumentSnapshot> {

                    override fun onEvent(
                            snapshot: DocumentSnapshot?,
                            error: FirebaseFirestoreException?
                    ) {
                        binding.linearInputContainer.showIf(
                                snapshot != null && DocumentTransformsKt.transformToContact(snapshot)?.isNetworkEnable == true
                        )
                    }
                })
    }

    /**
     * An empty name falls back to the names of the stored contacts who are members; a non-empty
     * name is shown as is.
     */
    private fun conversationTitle(conversation: Conversation): String {
        return if (conversation.name.isEmpty()) {
            ContactStore.instance.contacts
                    .filter { conversation.memberIds.contains(it.authId) }
                    .joinToString(", ") { it.fullName }
        } else {
            conversation.name
        }
    }

    /**
     * Compares with the signed-in Firebase user, so it throws if no user is signed in.
     */
    private fun isOwnMessage(message: ChatMessage): Boolean {
        return message.senderId == FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * Turns a committed creation into a Conversation from the values written, without reading the
     * document back. Only the id, members and contacts are set on it.
     */
    private class ConversationCreatedListener(
            private val conversationId: String,
            private val members: Map<String, Boolean>,
            private val contacts: List<Contact>,
            private val onSuccess: (Conversation) -> Unit
    ): OnSuccessListener<Void?> {

        override fun onSuccess(void: Void?) {
            val conversation = Conversation()
            conversation.conversationId = conversationId
            conversation.setMembers(members)
            conversation.setContacts(contacts)
            onSuccess(conversation)
        }
    }

    /**
     * Converts the fetched conversation document; the transform's result is passed on as the
     * nullable lookup result.
     */
    private class ConversationLookupListener(
            private val onSuccess: (Conversation?) -> Unit
    ): OnSuccessListener<DocumentSnapshot> {

        override fun onSuccess(snapshot: DocumentSnapshot?) {
            onSuccess(DocumentTransformsKt.transformToConversation(snapshot!!))
        }
    }

    companion object {

        private const val TAG = "ChatActivity"
        private const val KEY_CONVERSATION = "key-conversation"
        private const val KEY_RECIPIENT_CONTACTS = "key-recipientContacts"
        private const val KEY_PRIVATE_CONVERSATION_ID = "privateConversationId"
        private const val KEY_CONVERSATIONS = "conversations"
        private const val KEY_MESSAGES = "messages"
        private const val KEY_USERS = "users"
        private const val KEY_LAST_MESSAGE = "lastMessage"
        private const val CONVERSATION_TYPE_GROUP = "group"
        private const val CONVERSATION_TYPE_FOR_TWO = "private"
        private const val FIELD_TIMESTAMP = "timestamp"
        private const val FIELD_FULL_NAME = "fullName"
        private const val FIELD_SENDER_ID = "senderId"
        private const val FIELD_TEXT = "text"
        private const val FIELD_PHOTO_URL = "photoUrl"
        private const val FIELD_MESSAGE_TYPE = "type"
        private const val FIELD_SEEN_STATUS = "seenStatus"
        private const val MESSAGE_TYPE_TEXT = "text"
        private const val MESSAGE_TYPE_IMAGE = "image"
        private const val RESULT_CODE_CAMERA = 2124
        private const val RESULT_CODE_GALLERY = 1123
        private const val MESSAGE_TYPE_WELCOME = "welcome"
        private const val MESSAGE_TYPE_WELCOME_GROUP = "welcomeGroup"
        /**
         * Long because Query.limit takes a long. The same constant decides endReached by comparing
         * it with the page size returned.
         */
        private const val QUERY_PAGE_SIZE: Long = 10

        /**
         * The list is stored as JSON, and readRecipientContacts reads it back with a TypeToken.
         */
        fun startWithContacts(context: Context, contacts: List<Contact>) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(
                    KEY_RECIPIENT_CONTACTS,
                    Gson().toJson(contacts)
            )
            context.startActivity(intent)
        }

        /**
         * The conversation is stored as JSON and read back by readConversationFromIntent.
         */
        fun startWithConversation(context: Context, conversation: Conversation) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(
                    KEY_CONVERSATION,
                    Gson().toJson(conversation)
            )
            context.startActivity(intent)
        }
    }

    // On each networking sync the loaded messages are shown again.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) = messageAdapter.setMessages(messages)

    override fun getSyncTasks(): Array<SyncType> {
        return arrayOf(SyncType.NETWORKING)
    }

    override val screenType: ViewMode
        get() = ViewMode.LIST

    /**
     * No action-bar action is handled on this screen.
     */
    override fun onActionSelected(view: View) {

    }

    /**
     * Gallery results carry the image as data.data, camera results its folder in the "path-key"
     * extra and its file name in "image-file-name-key". Cancelled results and results with no image
     * are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if ((requestCode == RESULT_CODE_CAMERA ||
                    requestCode == RESULT_CODE_GALLERY) && data != null
            ) {
                val imageUri = data.data ?: data.getStringExtra("path-key")?.let { Uri.fromFile(File(it, data.getStringExtra("image-file-name-key"))) }
                if (imageUri != null) {
                    uploadImage(imageUri)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Hides the action-bar message text once the base class reports loading done.
        callback =
                object : LoadingCallback {
                    override fun onLoadCompleted() {
                        listBinding.textViewActionBarMessages.hide()
                    }
                }
        // Shows the activity's current title until updateTitle replaces it with the conversation
        // title.
        setActionBarTitle(title)
        val intentConversation = readConversationFromIntent(intent)
        val contacts = readRecipientContacts(intent)
        validateArguments(
                intentConversation,
                contacts
        )
        // Loading starts before the listeners are wired, and the title is updated in between. The
        // chat is also marked seen on opening.
        getOrCreateConversation(intentConversation, contacts) {
            this.conversation = it
            // A conversation found or created after the chat was left opens nothing.
            if (isDestroyed) return@getOrCreateConversation
            loadInitialMessages()
            updateTitle()
            setupListeners()
            observeNetworkStatus()
            markAsSeen()
        }
    }

    /**
     * Only the two listeners are removed; pending reads and writes still complete. The isDestroyed
     * checks in the onCreate callback and startListeningMessages handle those late results.
     */
    override fun onDestroy() {
        super.onDestroy()
        userListener?.remove()
        messagesListener?.remove()
    }

    private fun validateArguments(
            conversation: Conversation?,
            contacts: List<Contact>
    ) {
        if (conversation == null && contacts.isEmpty()) {
            Exception("Either Contacts is not empty " + "or Conversation must not be null")
        }
    }

    /**
     * Every recipient and the current contact become members with value true. The type comes from
     * the recipient count, and the document id is generated before the write. Example: one
     * recipient a gives members {a, me}, type private, an empty name and a welcome lastMessage. It
     * also stamps both user documents so a later findPrivateConversation finds this chat.
     */
    private fun createConversation(contacts: List<Contact>, onSuccess: (Conversation) -> Unit) {
        val membersMap = HashMap<String, Boolean>()
        for (contact in contacts) {
            membersMap[contact.authId] = true
        }
        val members = membersMap.toMutableMap()
        val myself = SelectedContact.instance.currentContact
        members[myself!!.authId] = true
        val conversationType = conversationTypeFor(contacts)
        val batch = firestore.batch()
        val conversationRef = firestore.collection(KEY_CONVERSATIONS).document()
        batch.set(
                conversationRef, hashMapOf<String, Any>(
                "conversationId" to conversationRef.id,
                "type" to conversationType,
                "members" to members,
                "createdAt" to FieldValue.serverTimestamp(),
                "lastMessage" to hashMapOf(
                        "fullName" to buildConversationName(members, conversationType),
                        "senderId" to "",
                        "timestamp" to FieldValue.serverTimestamp(),
                        "type" to welcomeMessageType(conversationType)
                )
        )
        )
        if (conversationType == CONVERSATION_TYPE_FOR_TWO) {
            for (memberId in members.keys.toList()) {
                val userRef = firestore.collection(KEY_USERS).document(memberId)
                batch.update(
                        userRef,
                        hashMapOf<String, Any>(
                                "$KEY_PRIVATE_CONVERSATION_ID.${conversationRef.id}" to FieldValue.serverTimestamp()
                        )
                )
            }
        }
        // Only success is observed; onSuccess receives the Conversation built by
        // ConversationCreatedListener.
        batch.commit().addOnSuccessListener(ConversationCreatedListener(conversationRef.id, members, contacts, onSuccess))
    }
}
