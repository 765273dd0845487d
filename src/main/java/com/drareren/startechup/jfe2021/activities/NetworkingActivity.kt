package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.base.ActionListener
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.LoadingCallback
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.device.FirestoreContacts
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.databinding.ActivityNetworkingBinding
import com.drareren.startechup.jfe2021.repository.networking.Contact
import com.drareren.startechup.jfe2021.repository.networking.Conversation
import com.drareren.startechup.jfe2021.repository.networking.SelectedContact
import com.drareren.startechup.jfe2021.services.UserOfflineStatusSetterService
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.schedule.ChatPagerAdapter
import commons.ui.view.ext.gone
import commons.ui.view.ext.show
import commons.ui.view.ext.showIf

class NetworkingActivity : BaseShellActivity() {

    private lateinit var chatPagerAdapter: ChatPagerAdapter
    private lateinit var prefManager: PreferenceStore

    // Firestore listeners
    private var conversationsObserver: ListenerRegistration? = null
    private var contactObserver: ListenerRegistration? = null

    private lateinit var binding: ActivityNetworkingBinding

    override val screenType: ViewMode
        get() = ViewMode.LIST

    // Runs on create (before the pager has made its pages) and on each networking sync.
    override fun onInitView(savedInstance: Bundle?, intent: Intent) = rebuildFragments()

    override fun getSyncTasks(): Array<SyncType> {
        return arrayOf(
            SyncType.NETWORKING
        )
    }

    override fun onActionSelected(view: View) {
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        binding = ActivityNetworkingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        themeManager.observe { cloudSettings ->
            val colorPrimary = cloudSettings.colorPrimary
            if (colorPrimary != null) {
                val background = ColorDrawable(Color.parseColor(colorPrimary))
                binding.networkingMessageContainer.background = background
            }
        }

        prefManager = PreferenceStore.getInstance(applicationContext)
        chatPagerAdapter = ChatPagerAdapter(supportFragmentManager)

        // Set the screen title
        repo.submitTitle(title.toString())

        setupActionBar()
        setupTabListeners()

        observeContact()
        loadCurrentContact()
        setupNetworkSwitch()
        observeConversations()
        setupViewPager()
    }

    /**
     * Sets up the viewPager & chatAdapter
     */
    private fun setupViewPager() {
        binding.networkingViewPager.also {
            it.adapter = chatPagerAdapter
            it.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    when (position) {
                        CHATS_PAGE_NUM -> {
                            highlightFirstTab()
                        }
                        else -> {
                            highlightSecondTab()
                        }
                    }
                }
            })
        }
    }

    /**
     * Observes if there is any new messages
     */
    private fun observeConversations() {
        conversationsObserver = FirestoreContacts.INSTANCE.listenToConversations {
            if (binding.switchNetworkAbility.isChecked || it.isNotEmpty()) {
                showNetworkingContent()
                updateUnreadCounter(it)
                // The count is kept for when networking is turned on; while it is off, the lists stay hidden.
                if (!binding.switchNetworkAbility.isChecked) showDisabledState()
            } else {
                showDisabledState()
            }
        }
    }

    /**
     * Observes if the current contact may receive messages.
     */
    private fun observeContact() {
        contactObserver = FirestoreContacts.INSTANCE.listenToCurrentContact { contact ->
            if (binding.switchNetworkAbility.isChecked != contact.isNetworkEnable)
                binding.switchNetworkAbility.isChecked = contact.isNetworkEnable
            if (contact.isNetworkEnable) {
                showNetworkingContent()
            } else {
                showDisabledState()
            }
            listBinding.toolbarListImageViewActionCreateGroup.showIf(contact.isNetworkEnable)
        }
    }

    /**
     * Updates the current contact info
     */
    private fun loadCurrentContact() {

        val uid = FirebaseAuth.getInstance().currentUser?.uid!!

        val firstName = prefManager.get<String>(PreferenceStore.HashField.FIRSTNAME)!!
        val lastName = prefManager.get<String>(PreferenceStore.HashField.LASTNAME)!!
        SelectedContact.instance.currentContact = Contact(
            uid = uid,
            firstName = firstName,
            lastName = lastName
        )
    }

    /**
     * Sets up the Switch for the networking ability.
     */
    private fun setupNetworkSwitch() {
        binding.switchNetworkAbility.setOnCheckedChangeListener { _, isChecked ->
            val prevValue = SelectedContact.instance.currentContact!!.isNetworkEnable
            if (prevValue != isChecked) {
                // Disabled until the update has finished
                binding.switchNetworkAbility.isEnabled = false
                FirestoreContacts.INSTANCE.setNetworkEnabledTask(isChecked) { binding.switchNetworkAbility.isEnabled = true }
                FirestoreContacts.INSTANCE.setNetworkActive(isChecked) { binding.switchNetworkAbility.isEnabled = true }
                updateMessagingSubscription(isChecked)
            }
        }

        val contact = SelectedContact.instance.currentContact!!
        binding.switchNetworkAbility.isChecked = contact.isNetworkEnable
    }

    /**
     * Sets up the tabListeners.
     */
    private fun setupTabListeners() {
        binding.networkingImageViewFirstTab.setOnClickListener {
            highlightFirstTab()
            binding.networkingViewPager.currentItem = CHATS_PAGE_NUM
        }

        binding.networkingImageViewSecondTab.setOnClickListener {
            highlightSecondTab()
            binding.networkingViewPager.currentItem = CONTACTS_PAGE_NUM
        }
    }

    /**
     * Sets up the actionBar
     */
    private fun setupActionBar() {
        this.callback = object : LoadingCallback {
            override fun onLoadCompleted() {
                listBinding.toolbarListImageViewActionCreateGroup.show()
                listBinding.textViewActionBarMessages.gone()
            }
        }

        listBinding.toolbarListImageViewActionCreateGroup.setOnClickListener { actionListener?.onActionClick() }
        this.actionListener = object : ActionListener {
            override fun onActionClick() {
                startActivity(Intent(
                    this@NetworkingActivity,
                    CreateGroupActivity::class.java
                ))
            }
        }
    }

    /**
     * Colors the first tab as selected when [isFirstTab] is true, otherwise the second one.
     */
    private fun highlightTab(isFirstTab: Boolean) {
        val (firstTabColor, secondTabColor) = if (isFirstTab) {
            R.color.colorSelectedTab to R.color.colorUnSelectedTab
        } else {
            R.color.colorUnSelectedTab to R.color.colorSelectedTab
        }

        binding.networkingImageViewFirstTab.setColorFilter(ContextCompat.getColor(this, firstTabColor))
        binding.networkingImageViewSecondTab.setColorFilter(ContextCompat.getColor(this, secondTabColor))
    }

    /**
     * Highlights the TabWidget for the Chats-Scope.
     */
    private fun highlightFirstTab() {
        highlightTab(true)
    }

    /**
     * Highlights the TabWidget for the Contacts-Scope.
     */
    private fun highlightSecondTab() {
        highlightTab(false)
    }

    /**
     * Shows the disabled state
     */
    private fun showDisabledState() {
        binding.networkingViewPager.gone()
        binding.networkingContainerNavigation.gone()
        binding.networkingTextViewDisabledNetworking.show()
    }

    /**
     * Shows the networking content
     */
    private fun showNetworkingContent() {
        binding.networkingViewPager.show()
        binding.networkingContainerNavigation.show()
        binding.networkingTextViewDisabledNetworking.gone()
    }

    /**
     * Updates the unread counter to display the number of unread messages.
     *
     * @param data List of all conversation of the current user.
     */
    private fun updateUnreadCounter(data: List<Conversation>) {
        FirebaseAuth.getInstance().currentUser?.uid?.let { myUid ->
            val unreadConversations = data.filter { it.lastMessage?.isSeenBy(myUid) != true }
            val counter = unreadConversations.size
            if (counter > 0) {
                binding.networkingTextViewUnreadMessagesCounter.show()
                binding.networkingTextViewUnreadMessagesCounter.text = counter.toString()
            } else {
                binding.networkingTextViewUnreadMessagesCounter.gone()
            }
        }
    }

    /**
     * Sets up the topic to listen for messages
     */
    private fun updateMessagingSubscription(isEnable: Boolean) {
        if (isEnable) {
            FirebaseMessaging.getInstance().subscribeToTopic(SelectedContact.instance.currentContact!!.authId)
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(SelectedContact.instance.currentContact!!.authId)
        }
    }

    override fun onDestroy() {
        // Detach all firestore listeners
        conversationsObserver?.remove()
        contactObserver?.remove()

        startService(Intent(this, UserOfflineStatusSetterService::class.java))
        super.onDestroy()
    }

    override fun onStart() {
        FirestoreContacts.INSTANCE.setNetworkActive(true, null)
        super.onStart()
    }

    companion object {
        const val CHATS_PAGE_NUM = 0
        const val CONTACTS_PAGE_NUM = 1
    }

}
