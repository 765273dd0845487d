/*
 * Drives the networking screens against Firestore, Firebase Auth, Storage and Messaging. Attendees
 * are created with login(), whose last call leaves that attendee signed in; conversations and
 * messages are written straight into Firestore, and the screens are opened from home's Networking
 * tile. Helpers read lists as the visible texts of their rows, and every wait is an await block
 * whose takeIf gives null until the state is reached. The tests cover the networking switch, the
 * conversations and contacts tabs with their search, group and private chats, seen states, message
 * paging, photos and the online flag.
 */
package com.drareren.startechup.jfe2021.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.snapshot
import com.drareren.startechup.jfe2021.AppTest
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.device.FirestoreContacts
import com.drareren.startechup.jfe2021.repository.networking.Contact
import com.drareren.startechup.jfe2021.services.UserOfflineStatusSetterService
import com.drareren.startechup.jfe2021.ui.contacts.ContactListFragment
import com.drareren.startechup.jfe2021.ui.conversations.ConversationListFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date
import java.util.UUID

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NetworkingTest : AppTest() {
    /**
     * One instance serves every test; emptyFirestore clears its users and conversations before
     * each test.
     */
    private val firestore = FirebaseFirestore.getInstance()

    /**
     * The email is kept because switchTo signs in with it and SIGN_HASH, which is the password
     * login() created the account with.
     */
    private class User(val email: String, val contact: Contact)

    /** Each test starts from an empty stand-in Firestore (it lives as long as the process). */
    @Before
    fun emptyFirestore() {
        for (collection in listOf("users", "conversations")) {
            val task = firestore.collection(collection).get()
            // Each collection's documents are read once the query completes and are then deleted
            // one by one; the deletes themselves are not awaited.
            await { task.takeIf { it.isComplete } }.result!!.documents.forEach { it.reference.delete() }
        }
    }

    /**
     * Logs an attendee in as the login screen does: their login data in the preferences, a new
     * Firebase account signed in, their contact saved.
     */
    private fun login(number: Int, firstName: String, lastName: String): User {
        prefs.saveLoginData(number, firstName, lastName, "$number@example.org", "fr-FR", SIGN_HASH, null)
        // A random email gives a new Firebase account on every call. Creating the account also
        // signs it in, so the attendee logged in last is the current user.
        val email = "${UUID.randomUUID()}@login.example"
        val task = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, SIGN_HASH)
        // The contact's id is the new account's uid, so Firestore documents keyed by authId belong
        // to that account.
        val contact = Contact(await { task.takeIf { it.isComplete } }.result!!.user!!.uid, firstName, lastName)
        var saved = false
        FirestoreContacts.INSTANCE.saveContact(contact) { saved = true }
        // saveContact reports through its callback, and the flag is polled until it turns true.
        await { saved.takeIf { it } }
        return User(email, contact)
    }

    /** Makes [user] the signed-in Firebase user again. */
    private fun switchTo(user: User) {
        val task = FirebaseAuth.getInstance().signInWithEmailAndPassword(user.email, SIGN_HASH)
        await { task.takeIf { it.isComplete } }
    }

    private fun document(collection: String, id: String): DocumentSnapshot {
        val task = firestore.collection(collection).document(id).get()
        return await { task.takeIf { it.isComplete } }.result!!
    }

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    /**
     * Only shown TextViews count, joined by spaces, so a conversation row reads as its title, then
     * the sender's name and the text.
     */
    private fun texts(view: View): String = views(view).filterIsInstance<TextView>().filter { it.isShown }.joinToString(" ") { it.text }

    /** The rows of a list as they are shown: their visible texts. */
    private fun rows(list: RecyclerView): List<String> = (0 until list.childCount).map { texts(list.getChildAt(it)) }

    private fun row(list: RecyclerView, text: String): View =
            await { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains(text) } }

    /** The screen [from] opens next, made visible, with its controller. */
    private fun nextController(from: Activity): ActivityController<out Activity> {
        // Waits for the next intent the screen starts, builds the activity class named by its
        // component and runs setup(), so the returned controller can be paused and destroyed
        // later.
        val intent = await { shadowOf(from).nextStartedActivity }
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
    }

    /** Home, then its Networking tile; gives home. */
    private fun tapNetworking(): Activity {
        prefs.markAccepted("gdpr")
        val home = launch(MainActivity::class.java)
        // The tile's label is a TextView, and its parent is the view that takes the click.
        val tile = await { views(home.window.decorView).firstOrNull { it is TextView && it.text == "Networking" } }
        (tile.parent as View).performClick()
        return home
    }

    private fun openNetworking(): ActivityController<out Activity> = nextController(tapNetworking())

    private inline fun <reified T : Fragment> list(screen: Activity): RecyclerView =
            (screen as NetworkingActivity).supportFragmentManager.fragments.filterIsInstance<T>().single()
                    .requireView().find(R.id.listWithSearchRecyclerView)

    /** Turns networking on with the screen's switch, once it shows the stored state. */
    private fun switchOn(screen: Activity) {
        val switch = screen.find<SwitchCompat>(R.id.switchNetworkAbility)
        // settle(300) lets the switch show the stored state first, and clicking only when it is
        // off keeps networking on if it already was.
        settle(300)
        if (!switch.isChecked) switch.performClick()
        await { screen.find<View>(R.id.networkingViewPager).takeIf { it.isShown } }
    }

    /** Types [text] into the search field above [list] and submits it; an empty text clears the field. */
    private fun search(list: RecyclerView, text: String) {
        // Two levels up from the list is the view that holds its search field.
        val searchView = (list.parent.parent as View).find<View>(R.id.listWithSearchSearchView)
        if (text.isEmpty()) {
            searchView.find<View>(R.id.clearButton).performClick()
        } else {
            searchView.find<EditText>(R.id.searchEditText).setText(text)
            searchView.find<View>(R.id.submitButton).performClick()
        }
        // settle(200) gives the filter time to apply before the rows are read.
        settle(200)
    }

    private fun send(chat: Activity, text: String) {
        chat.find<EditText>(R.id.editTextInput).setText(text)
        chat.find<View>(R.id.buttonSend).performClick()
    }


    /** The conversations [member] belongs to, as stored. */
    private fun conversationsOf(member: Contact): List<DocumentSnapshot> {
        // Members are stored as a map of authId to true, so membership is queried on the field
        // members.<authId>.
        val task = firestore.collection("conversations").whereEqualTo("members.${member.authId}", true).get()
        return await { task.takeIf { it.isComplete } }.result!!.documents
    }

    /** The private chat with [name], opened from the contacts tab, once it has its conversation. */
    private fun openChatWith(screen: Activity, name: String): ActivityController<out Activity> {
        // The second tab is the contacts list, and the row is found by the contact's name.
        screen.find<View>(R.id.networkingImageViewSecondTab).performClick()
        row(list<ContactListFragment>(screen), name).performClick()
        val chat = nextController(screen)
        // The title contains the name once the chat has loaded its conversation.
        await { (chat.get() as ChatActivity).listBinding.textViewActionBarTitle.text.takeIf { it.contains(name) } }
        return chat
    }

    /** Stores a conversation of [members] as the app writes one. */
    private fun conversation(name: String, type: String, members: List<Contact>, last: Map<String, Any>): String {
        // document() picks a new id, which is also written inside as conversationId. set() is not
        // awaited, so readers must wait for the conversation to appear.
        val reference = firestore.collection("conversations").document()
        reference.set(mapOf("conversationId" to reference.id, "name" to name, "type" to type,
                "members" to members.associate { it.authId to true }, "lastMessage" to last))
        return reference.id
    }

    @Test
    fun networkingIsSwitchedOnAndOffAndTheSwitchShowsTheStoredState() {
        val me = login(10452, "Camille", "Marchetti").contact
        var screen = openNetworking().get()
        val disabled = { activity: Activity -> activity.find<View>(R.id.networkingTextViewDisabledNetworking).isShown }
        // A newly logged-in attendee starts with networking disabled: the disabled notice shows
        // and the pager is hidden.
        await { disabled(screen).takeIf { it } }
        assertFalse(screen.find<View>(R.id.networkingViewPager).isShown)

        screen.find<View>(R.id.switchNetworkAbility).performClick()
        // Switching on writes isNetworkEnable true to the user's document and subscribes messaging
        // to a topic named by their authId.
        await { document("users", me.authId).getBoolean("isNetworkEnable")?.takeIf { it } }
        assertTrue(me.authId in FirebaseMessaging.getInstance().subscribedTopics)
        await { screen.find<View>(R.id.networkingViewPager).takeIf { it.isShown } }
        assertFalse(disabled(screen))

        // A second networking screen, opened afresh, must show the stored state: its switch comes
        // up checked, and switching it off undoes the flag, the topic and the pager.
        screen = openNetworking().get()
        val switch = screen.find<SwitchCompat>(R.id.switchNetworkAbility)
        await { switch.takeIf { it.isChecked } }
        switch.performClick()
        await { document("users", me.authId).getBoolean("isNetworkEnable")?.takeIf { !it } }
        assertFalse(me.authId in FirebaseMessaging.getInstance().subscribedTopics)
        await { disabled(screen).takeIf { it } }
        assertFalse(screen.find<View>(R.id.networkingViewPager).isShown)
    }

    @Test
    fun anAttendeeSignedInByTheirSmsCodeChatsWithAnotherAndAGuestIsAskedToLogIn() {
        // While signed out, the Networking tile gives the login_required toast.
        FirebaseAuth.getInstance().signOut()
        tapNetworking()
        assertEquals(app.getString(R.string.login_required), ShadowToast.getTextOfLatestToast())

        val jonas = login(10518, "Jonas", "Verbeke").contact
        // The second attendee is created and then signed out. The code entered on the verification
        // screen signs in a different account from any login() made, the one checked below by its
        // email and fullName.
        FirebaseAuth.getInstance().signOut()
        phoneWithSim(app)
        val verification = launch(VerificationActivity::class.java)
        verification.find<EditText>(R.id.editTextCode).setText("482913")
        verification.find<View>(R.id.buttonSubmit).performClick()
        assertTrue(nextScreen(verification) is MainActivity)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("10452@login.example", user.email)
        assertEquals("Camille Marchetti", document("users", user.uid).getString("fullName"))

        val screen = openNetworking().get()
        switchOn(screen)
        // The message is sent through the private chat opened from the contacts tab, and the
        // conversation is then looked up through the other member.
        send(openChatWith(screen, "Jonas Verbeke").get(), "Hello Jonas")
        // singleOrNull gives null while the other attendee has no conversation yet, so the wait
        // ends once exactly one exists.
        val conversation = await { conversationsOf(jonas).singleOrNull() }
        val last = await { document("conversations", conversation.id).get("lastMessage") as Map<*, *>? }
        assertEquals(user.uid, last["senderId"])
    }

    @Test
    fun afterLeavingNetworkingAnotherAttendeeComingOnlineAndWritingReachesNoListOfIt() {
        val jonas = login(10518, "Jonas", "Verbeke").contact
        val me = login(10452, "Camille", "Marchetti").contact
        val screen = openNetworking()
        switchOn(screen.get())
        // Both attendees, the current one included, must be listed before anything changes.
        await { rows(list<ContactListFragment>(screen.get())).takeIf { it.size == 2 } }
        firestore.collection("users").document(jonas.authId).update(mapOf("isNetworkActive" to true))
        settle()
        // This test asserts nothing: it passes when an online change made while the screen is
        // shown, and a conversation written after the screen is destroyed, raise no error.
        screen.pause().stop().destroy()
        conversation("", "private", listOf(me, jonas), mapOf("type" to "text", "text" to "Hi", "timestamp" to Date()))
        settle()
    }

    @Test
    fun whileNetworkingIsOffTheListsStayHiddenWhenAConversationArrives() {
        val jonas = login(10518, "Jonas", "Verbeke").contact
        val me = login(10452, "Camille", "Marchetti").contact
        val screen = openNetworking().get()
        settle()
        // A conversation written while the switch is off must not reveal the lists.
        conversation("", "private", listOf(me, jonas), mapOf("type" to "text", "text" to "Hi", "timestamp" to Date()))
        settle()
        assertTrue(screen.find<View>(R.id.networkingTextViewDisabledNetworking).isShown)
        assertFalse(screen.find<View>(R.id.networkingViewPager).isShown)
    }

    @Test
    fun conversationsShowTheirUnreadStateAndContactsTheirOnlineStateFilteredByName() {
        val ada = login(20001, "Ada", "Lovelace").contact
        val jonas = login(10518, "Jonas", "Verbeke").contact
        val me = login(10452, "Camille", "Marchetti").contact
        firestore.collection("users").document(jonas.authId).update(mapOf("isNetworkActive" to true))
        // The group's last message is older (1 s) and already seen by the current attendee; the
        // private one is newer (2 s) and unseen.
        conversation("Poster team", "group", listOf(me, ada), mapOf("type" to "text", "text" to "See you",
                "fullName" to "Ada Lovelace", "timestamp" to Date(1_000), "seenStatus" to mapOf(me.authId to true)))
        conversation("", "private", listOf(me, jonas), mapOf("type" to "text", "text" to "Hello",
                "fullName" to "Jonas Verbeke", "timestamp" to Date(2_000), "seenStatus" to mapOf(me.authId to false)))
        val screen = openNetworking().get()
        switchOn(screen)

        val conversations = list<ConversationListFragment>(screen)
        val shown = await { rows(conversations).takeIf { it.size == 2 } }
        // Newest first: the private conversation comes before the group, and it is titled by the
        // other member's name because its own name is empty.
        assertTrue(shown[0].startsWith("Jonas Verbeke Jonas Verbeke: Hello"))
        assertTrue(shown[1].startsWith("Poster team Ada Lovelace: See you"))
        val unread = (0..1).map { conversations.getChildAt(it).find<View>(R.id.viewConversationUnread).isShown }
        // Only the unseen conversation shows the unread dot, and the counter counts it alone.
        assertEquals(listOf(true, false), unread)
        assertEquals("1", screen.find<TextView>(R.id.networkingTextViewUnreadMessagesCounter).text)
        snapshot(screen, "networking-conversations")

        // The search ignores case and finds the group even though its name lacks the term;
        // clearing the field brings both rows back.
        search(conversations, "lovelace")
        assertEquals(1, rows(conversations).size)
        assertTrue(rows(conversations)[0].startsWith("Poster team"))
        search(conversations, "")
        assertEquals(2, rows(conversations).size)

        screen.find<View>(R.id.networkingImageViewSecondTab).performClick()
        val contacts = list<ContactListFragment>(screen)
        // Contacts list every attendee who has a users document, the current one included, sorted
        // by name.
        assertEquals(listOf("Ada Lovelace", "Camille Marchetti", "Jonas Verbeke"), await { rows(contacts).takeIf { it.size == 3 } })
        fun indicator(name: String) = row(contacts, name).find<ImageView>(R.id.itemContactIndicator).colorFilter
        fun tint(color: Int) = PorterDuffColorFilter(ContextCompat.getColor(screen, color), PorterDuff.Mode.SRC_ATOP)
        // The online attendee's indicator carries the active colour and the other attendee's the
        // inactive one, each compared by equality with a SRC_ATOP filter built the same way.
        assertEquals(tint(R.color.colorActiveNetworkIndicator), indicator("Jonas Verbeke"))
        assertEquals(tint(R.color.colorInActiveNetworkIndicator), indicator("Ada Lovelace"))
        search(contacts, "verb")
        assertEquals(listOf("Jonas Verbeke"), rows(contacts))
        search(contacts, "")
        assertEquals(3, rows(contacts).size)

        // Tapping a conversation row opens ChatActivity titled with the group's name.
        row(conversations, "Poster team").performClick()
        val chat = nextController(screen).get() as ChatActivity
        assertEquals("Poster team", await { chat.listBinding.textViewActionBarTitle.text.toString().takeIf { it == "Poster team" } })
    }

    @Test
    fun aGroupOfTwoOrMoreSelectedContactsIsCreatedAndItsChatOpens() {
        val ada = login(20001, "Ada", "Lovelace").contact
        val jonas = login(10518, "Jonas", "Verbeke").contact
        val me = login(10452, "Camille", "Marchetti").contact
        val screen = openNetworking().get() as NetworkingActivity
        switchOn(screen)
        await { rows(list<ContactListFragment>(screen)).takeIf { it.size == 3 } }
        screen.listBinding.toolbarListImageViewActionCreateGroup.performClick()
        val create = nextController(screen).get() as CreateGroupActivity
        val recipients = create.find<RecyclerView>(R.id.recycleViewRecipientSelector)
        val button = create.find<View>(R.id.buttonCreateGroup)
        // Selecting one contact leaves the button disabled, two enable it, and tapping a selected
        // contact again deselects it: false, true, false, true.
        val enabled = listOf("Jonas Verbeke", "Ada Lovelace", "Ada Lovelace", "Ada Lovelace").map {
            row(recipients, it).performClick()
            button.isEnabled
        }
        assertEquals(listOf(false, true, false, true), enabled)
        snapshot(create, "networking-create-group")

        button.performClick()
        val chat = nextController(create).get() as ChatActivity
        val group = conversationsOf(me).single()
        assertEquals("group", group.getString("type"))
        assertEquals(setOf(me.authId, jonas.authId, ada.authId), (group.get("members") as Map<*, *>).keys)
        // The group's name lists the selected contacts in the order they were tapped, followed by
        // the creator.
        assertEquals("Jonas Verbeke, Ada Lovelace, Camille Marchetti", group.getString("name"))
        await { chat.listBinding.textViewActionBarTitle.text.takeIf { it == "Jonas Verbeke, Ada Lovelace, Camille Marchetti" } }
        // The create screen finishes once the chat is started.
        assertTrue(create.isFinishing)
    }

    @Test
    fun aTappedContactOpensOnePrivateChatWhereSentTextBecomesTheLastMessage() {
        val jonas = login(10518, "Jonas", "Verbeke").contact
        val me = login(10452, "Camille", "Marchetti").contact
        val screen = openNetworking().get()
        switchOn(screen)
        val chat = openChatWith(screen, "Jonas Verbeke").get()
        // Opening the chat alone creates one private conversation of the two members, before any
        // message is sent.
        val conversation = await { conversationsOf(me).singleOrNull() }
        assertEquals("private", conversation.getString("type"))
        assertEquals(setOf(me.authId, jonas.authId), (conversation.get("members") as Map<*, *>).keys)

        // A text of only spaces is not sent, so after both sends the list holds a single message.
        send(chat, "   ")
        send(chat, "Hello Jonas")
        val messages = chat.find<RecyclerView>(R.id.recycleViewMessage)
        await { rows(messages).takeIf { it.size == 1 && it[0].contains("Camille Marchetti Hello Jonas") } }
        // lastMessage appears only after the send is written, so it is awaited until present.
        val last = await { document("conversations", conversation.id).get("lastMessage") as Map<*, *>? }
        assertEquals("Hello Jonas", last["text"])
        assertEquals(me.authId, last["senderId"])
        // The sender is marked as having seen the message, and the other member is not.
        assertEquals(mapOf(me.authId to true, jonas.authId to false), last["seenStatus"])

        val again = openChatWith(screen, "Jonas Verbeke").get()
        await { rows(again.find(R.id.recycleViewMessage)).takeIf { it.size == 1 } }
        // Opening the chat again reuses the conversation rather than creating a second one.
        assertEquals(1, conversationsOf(me).size)

        val input = again.find<View>(R.id.linearInputContainer)
        assertTrue(input.isShown)
        // Turning networking off on the list screen hides the input of the chat that is still
        // open.
        screen.find<View>(R.id.switchNetworkAbility).performClick()
        await { input.takeIf { !it.isShown } }
    }

    @Test
    fun aChatStartedWithTwoContactsCreatesTheirGroupAndOpensIt() {
        val ada = login(20001, "Ada", "Lovelace").contact
        val jonas = login(10518, "Jonas", "Verbeke").contact
        val me = login(10452, "Camille", "Marchetti").contact
        val screen = openNetworking().get()
        switchOn(screen)
        await { rows(list<ContactListFragment>(screen)).takeIf { it.size == 3 } }
        // Starting a chat with two contacts makes a group rather than a private chat, and no
        // member gets a privateConversationId entry.
        ChatActivity.startWithContacts(screen, listOf(jonas, ada))
        val chat = nextController(screen).get() as ChatActivity
        val group = await { conversationsOf(me).singleOrNull() }
        assertEquals("group", group.getString("type"))
        assertEquals(setOf(me.authId, jonas.authId, ada.authId), (group.get("members") as Map<*, *>).keys)
        assertTrue(listOf(me, jonas, ada).all { (document("users", it.authId).get("privateConversationId") as Map<*, *>?).isNullOrEmpty() })
        await { chat.listBinding.textViewActionBarTitle.text.takeIf { it.contains("Jonas Verbeke") && it.contains("Ada Lovelace") } }
    }

    @Test
    fun aChatLeftBeforeItsFirstPageArrivedMarksNoLaterMessageSeen() {
        val jonas = login(10518, "Jonas", "Verbeke").contact
        val me = login(10452, "Camille", "Marchetti").contact
        // A private conversation whose one message the current attendee has already seen.
        val id = conversation("", "private", listOf(me, jonas), mapOf("type" to "text", "text" to "Hi",
                "timestamp" to Date(1_000), "seenStatus" to mapOf(me.authId to true)))
        val messages = firestore.collection("conversations").document(id).collection("messages")
        messages.document().set(mapOf("type" to "text", "text" to "Hi", "fullName" to "Jonas Verbeke",
                "senderId" to jonas.authId, "timestamp" to Date(1_000)))
        val screen = openNetworking().get()
        switchOn(screen)
        row(list<ConversationListFragment>(screen), "Hi").performClick()
        val intent = await { shadowOf(screen).nextStartedActivity }
        // The chat runs through its whole lifecycle at once, so it is destroyed before its first
        // page of messages can arrive.
        Robolectric.buildActivity(ChatActivity::class.java, intent).create().start().resume().pause().stop().destroy()
        settle()

        // Jonas writes once I have left the chat
        messages.document().set(mapOf("type" to "text", "text" to "Still there?", "fullName" to "Jonas Verbeke",
                "senderId" to jonas.authId, "timestamp" to Date(2_000)))
        firestore.collection("conversations").document(id).update(mapOf("lastMessage" to mapOf("type" to "text",
                "text" to "Still there?", "senderId" to jonas.authId, "timestamp" to Date(2_000),
                "seenStatus" to mapOf(me.authId to false, jonas.authId to true))))
        settle()
        val last = document("conversations", id).get("lastMessage") as Map<*, *>
        // The later message stays unseen for the current attendee, because the destroyed chat must
        // not mark it seen.
        assertEquals(mapOf(me.authId to false, jonas.authId to true), last["seenStatus"])
    }

    @Test
    fun theOtherMemberSeesANewMessageLiveAndItIsMarkedSeen() {
        val jonas = login(10518, "Jonas", "Verbeke")
        // Each attendee's networking screen is opened while that attendee is the signed-in user,
        // as login() leaves it.
        val jonasScreen = openNetworking().get()
        switchOn(jonasScreen)
        val me = login(10452, "Camille", "Marchetti").contact
        val myScreen = openNetworking().get()
        switchOn(myScreen)
        val myChat = openChatWith(myScreen, "Jonas Verbeke")
        send(myChat.get(), "Hello Jonas")
        val id = await { conversationsOf(me).singleOrNull() }.id

        // Jonas, on his phone, opens the conversation from his list
        switchTo(jonas)
        row(list<ConversationListFragment>(jonasScreen), "Hello Jonas").performClick()
        val jonasChat = nextController(jonasScreen).get()
        val messages = jonasChat.find<RecyclerView>(R.id.recycleViewMessage)
        await { rows(messages).takeIf { it.size == 1 } }

        // I send another one and leave my chat; his open chat shows it and marks it seen
        send(myChat.get(), "Are you there?")
        myChat.pause().stop().destroy()
        // Rows are in child order with the newest first, so index 0 must hold the second message.
        await { rows(messages).takeIf { it.size == 2 && it[0].contains("Are you there?") } }
        val last = await { (document("conversations", id).get("lastMessage") as Map<*, *>).takeIf { it["text"] == "Are you there?" } }
        // The last message ends up seen by both members once the other attendee's open chat marks
        // it.
        assertEquals(mapOf(me.authId to true, jonas.contact.authId to true), await {
            (document("conversations", id).get("lastMessage") as Map<*, *>)["seenStatus"].takeIf { (it as Map<*, *>)[jonas.contact.authId] == true }
        })
        assertEquals(me.authId, last["senderId"])
        snapshot(jonasChat, "networking-chat")
    }

    @Test
    fun olderMessagesPageInTenAtATime() {
        val jonas = login(10518, "Jonas", "Verbeke").contact
        val me = login(10452, "Camille", "Marchetti").contact
        val id = conversation("", "private", listOf(me, jonas), mapOf("type" to "text", "text" to "Message 25",
                "timestamp" to Date(25_000), "seenStatus" to mapOf(me.authId to true)))
        for (n in 1..25) {
            firestore.collection("conversations").document(id).collection("messages").document().set(mapOf(
                    "type" to "text", "text" to "Message $n", "fullName" to "Jonas Verbeke", "senderId" to jonas.authId,
                    "timestamp" to Date(n * 1_000L)))
        }
        val screen = openNetworking().get()
        switchOn(screen)
        row(list<ConversationListFragment>(screen), "Message 25").performClick()
        val messages = nextController(screen).get().find<RecyclerView>(R.id.recycleViewMessage)
        // Twenty-five messages are stored, and the first page's item count is recorded once it is
        // above zero.
        val pages = mutableListOf(await { messages.adapter!!.itemCount.takeIf { it > 0 } })
        repeat(2) {
            // Scrolling to the last loaded item asks for the next page, and the count must grow
            // each time, giving 10, then 20, then the remaining 25.
            messages.smoothScrollToPosition(pages.last() - 1)
            pages += await { messages.adapter!!.itemCount.takeIf { it > pages.last() } }
        }
        assertEquals(listOf(10, 20, 25), pages)
    }

    @Test
    fun photosFromTheGalleryAndTheCameraAreUploadedSentAndOpenInTheViewer() {
        login(10518, "Jonas", "Verbeke")
        val me = login(10452, "Camille", "Marchetti").contact
        val screen = openNetworking().get()
        switchOn(screen)
        val chat = openChatWith(screen, "Jonas Verbeke").get()
        fun photo(file: File, color: Int) = file.apply {
            // A 40 × 30 PNG filled with one colour, written to the given file.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val picked = photo(File(app.cacheDir, "picked.png"), Color.RED)
        chat.find<View>(R.id.buttonGallery).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The gallery result is handed back as the file's Uri, as the picker would return it.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        settle(200)

        // the camera's Upload hands the photo back to the chat rather than sending a selfie
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        chat.find<View>(R.id.buttonCamera).performClick()
        val camera = shadowOf(chat).nextStartedActivityForResult
        assertTrue(camera.intent.getBooleanExtra("is-for-chat", false))
        // The camera screen is built from the started intent, whose is-for-chat extra is true, and
        // it captures a photo.
        val cameraScreen = Robolectric.buildActivity(CameraActivity::class.java, camera.intent).setup().get()
        capture(cameraScreen)
        cameraScreen.find<View>(R.id.buttonUpload).performClick()
        assertTrue(cameraScreen.isFinishing)
        val returned = shadowOf(cameraScreen).resultIntent
        // The camera's result is passed back to the chat, and its extras give the saved photo's
        // folder and file name.
        shadowOf(chat).receiveResult(camera.intent, shadowOf(cameraScreen).resultCode, returned)
        val shot = File(returned.getStringExtra("path-key")!!, returned.getStringExtra("image-file-name-key")!!)
        // No selfie reaches the server for this sign hash.
        assertNull(server.selfie(SIGN_HASH))

        val id = conversationsOf(me).single().id
        val task = firestore.collection("conversations").document(id).collection("messages").orderBy("timestamp").get()
        val sent = await { task.takeIf { it.isComplete } }.result!!.documents
        assertEquals(listOf("image", "image"), sent.map { it.getString("type") })
        // Both messages are images. Each photoUrl is resolved to its download URL and the file at
        // that URL's path is read back, to match the picked photo and then the shot, byte for
        // byte.
        val uploaded = sent.map {
            val url = FirebaseStorage.getInstance().getReferenceFromUrl(it.getString("photoUrl")).downloadUrl
            File(await { url.takeIf { it.isComplete } }.result!!.path!!).readBytes().toList()
        }
        assertEquals(listOf(picked.readBytes().toList(), shot.readBytes().toList()), uploaded)

        val images = chat.find<RecyclerView>(R.id.recycleViewMessage)
        val image = await { views(images).firstOrNull { it.id == R.id.imageViewImage && (it as ImageView).drawable is BitmapDrawable } }
        image.performClick()
        val viewer = nextController(chat).get() as ActivityImageViewer
        val shown = viewer.find<ImageView>(R.id.imageViewFullScreen).drawable as BitmapDrawable
        // The viewer shows the very bitmap the chat row shows, checked by identity.
        assertSame(((image as ImageView).drawable as BitmapDrawable).bitmap, shown.bitmap)
    }

    @Test
    fun openingNetworkingMarksTheUserOnlineAndLeavingItOffline() {
        val me = login(10452, "Camille", "Marchetti").contact
        val screen = openNetworking()
        // Opening networking sets isNetworkActive to true in the user's document.
        await { document("users", me.authId).getBoolean("isNetworkActive")?.takeIf { it } }
        screen.pause().stop().destroy()
        // Started services are taken one by one until UserOfflineStatusSetterService appears. The
        // sequence ends at null, so first() throws if that service was never started.
        val started = generateSequence { shadowOf(app).nextStartedService }
                .first { it.component!!.className == UserOfflineStatusSetterService::class.java.name }
        // The service is built by hand from that intent; it must write isNetworkActive false and
        // then stop itself.
        val service = Robolectric.buildService(UserOfflineStatusSetterService::class.java, started).create().get()
        await { document("users", me.authId).getBoolean("isNetworkActive")?.takeIf { !it } }
        await { shadowOf(service).isStoppedBySelf.takeIf { it } }
    }
}
