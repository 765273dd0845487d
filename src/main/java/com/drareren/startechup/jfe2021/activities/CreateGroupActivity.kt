/*
 * Builds a group conversation from contacts the user picks and stores it in Firestore. initViews
 * fills a selection list from ContactStore's contacts and enables the create button from the
 * selection count. createGroup adds the contact from SelectedContact's getCurrentContact to the
 * selected contacts. It then writes a conversation map to a new Firestore document and builds a
 * matching local Conversation. On a successful write it opens ChatActivity with that local object
 * and closes; on failure it only shows a toast.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.LoadingCallback
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.databinding.ActivityCreateGroupBinding
import com.drareren.startechup.jfe2021.repository.networking.ChatMessage
import com.drareren.startechup.jfe2021.repository.networking.Contact
import com.drareren.startechup.jfe2021.repository.networking.ContactStore
import com.drareren.startechup.jfe2021.repository.networking.Conversation
import com.drareren.startechup.jfe2021.repository.networking.SelectedContact
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.schedule.ContactSelectionAdapter
import commons.ui.view.ext.hide

class CreateGroupActivity : BaseShellActivity() {
    private lateinit var binding: ActivityCreateGroupBinding
    private lateinit var adapter: ContactSelectionAdapter

    override val screenType = ViewMode.LIST
    override fun getSyncTasks() = arrayOf(SyncType.NETWORKING)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The activity label is cast to String before setTitle replaces it, so repo receives the
        // label and not "Groups"; a label that is not a String would throw here.
        repo.submitTitle(title as String)
        setTitle("Groups")
    }

    override fun onActionSelected(actionView: View) {

    }

    // Runs on create and on each networking sync.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {
        initViews()
    }

    private fun initViews() {
        // callback is a base-class field; when loading completes, the action bar message view is
        // hidden.
        callback = object : LoadingCallback {
            override fun onLoadCompleted() {
                listBinding.textViewActionBarMessages.hide()
            }
        }

        // A new adapter is built on each call, so any selection the user made is dropped on every
        // networking sync.
        adapter = ContactSelectionAdapter(ContactStore.instance.contacts)
        // A group needs at least two selected contacts
        adapter.setOnSelectionChangedListener {
            // One selected contact keeps the button disabled; two enable it, and with the current
            // contact appended the group then has three members.
            binding.buttonCreateGroup.isEnabled = it > 1
        }

        binding.recycleViewRecipientSelector.layoutManager = LinearLayoutManager(this)
        binding.recycleViewRecipientSelector.adapter = adapter

        binding.buttonCreateGroup.setOnClickListener {
            createGroup()
        }
    }

    private fun createGroup() {
        val firebaseAuth = FirebaseAuth.getInstance()
        val currentUser = firebaseAuth.currentUser
        val myAuthId = currentUser?.uid

        val members = mutableListOf<Contact>()
        members.addAll(adapter.getSelectedContacts())
        // The `!!` throws if there is no current contact; it is appended last, so it also comes
        // last in the group name.
        members.add(SelectedContact.instance.getCurrentContact()!!)

        // For example, selected "A" and "B" plus current "C" give the name "A, B, C".
        val groupName = members.joinToString(", ") { it.fullName }

        val firestore = FirebaseFirestore.getInstance()
        // document() with no path makes a new auto ID without a network call, so the ID can be
        // stored inside the document before it is written.
        val conversationRef = firestore.collection("conversations").document()
        val conversationId = conversationRef.getId()

        // Only the creator has already seen the welcome message
        val seenStatus = members.associate { it.authId to (myAuthId == it.authId) }.toMutableMap()

        // The timestamp is a server placeholder filled in on write; fullName and senderId stay
        // empty because no user sent this message.
        val lastMessage = mapOf(
            "fullName" to "",
            "timestamp" to FieldValue.serverTimestamp(),
            "senderId" to "",
            "type" to "welcomeGroup",
            "seenStatus" to seenStatus
        )

        val membersMap = members.associate { it.authId to true }.toMutableMap()

        val conversationData = mapOf(
            "name" to groupName,
            "createdAt" to FieldValue.serverTimestamp(),
            "members" to membersMap,
            "type" to "group",
            "conversationId" to conversationId,
            "lastMessage" to lastMessage,
            "createdBy" to (myAuthId ?: "")
        )

        // Only type and seenStatus are set on the local message, and the local conversation gets
        // no createdAt; the server timestamps in the map have no local counterpart here.
        val lastMessageEntity = ChatMessage()
        lastMessageEntity.type = "welcomeGroup"
        lastMessageEntity.seenStatus = seenStatus

        val conversation = Conversation(conversationId)
        conversation.name = groupName
        conversation.members = membersMap
        conversation.type = "group"
        conversation.lastMessage = lastMessageEntity
        conversation.createdBy = (myAuthId ?: "")

        // set() writes the whole map. ChatActivity receives the local object rather than a
        // re-read, and a retry after failure calls document() again, creating a new ID.
        conversationRef.set(conversationData)
            .addOnSuccessListener(object : OnSuccessListener<Void?> {
                override fun onSuccess(unused: Void?) {
                    ChatActivity.startWithConversation(this@CreateGroupActivity, conversation)
                    finish()
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    Toast.makeText(
                        this@CreateGroupActivity,
                        "Creating group failed!!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

}
