package com.drareren.startechup.jfe2021.activities.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.ProgramActivity
import com.drareren.startechup.jfe2021.databinding.BottomNavFullBinding
import com.drareren.startechup.jfe2021.databinding.ViewToolbarDetailBinding
import com.drareren.startechup.jfe2021.databinding.ViewToolbarGdprBinding
import com.drareren.startechup.jfe2021.databinding.ViewToolbarListBinding
import com.drareren.startechup.jfe2021.databinding.ViewToolbarMainBinding
import com.drareren.startechup.jfe2021.databinding.ViewToolbarViewerBinding
import com.drareren.startechup.jfe2021.device.ActionHelper
import com.drareren.startechup.jfe2021.device.BitmapLoader
import com.drareren.startechup.jfe2021.device.DeviceUtils
import com.drareren.startechup.jfe2021.device.FirestoreContacts
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.local.model.Message
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.repository.networking.SelectedContact
import java.lang.ref.WeakReference
import java.util.Locale

abstract class BaseShellActivity : BaseActivity() {

    protected var callback: LoadingCallback? = null
    protected var actionListener: ActionListener? = null

    lateinit var gdprBinding: ViewToolbarGdprBinding
    lateinit var mainBinding: ViewToolbarMainBinding
    lateinit var listBinding: ViewToolbarListBinding
    lateinit var viewerBinding: ViewToolbarViewerBinding
    lateinit var detailBinding: ViewToolbarDetailBinding
    lateinit var bottomNavFullBinding: BottomNavFullBinding

    abstract fun onActionSelected(view: View)

    abstract val screenType: ViewMode

    private fun setupClickListeners(vararg views: View?) {
        pref.getPreference<String>(PreferenceStore.HashField.SIGNHASH, null)
        views.forEach {
            it?.setOnClickListener { clickedView ->
                when {
                    clickedView === detailBinding.imageViewActionBarNotification ||
                            clickedView === listBinding.imageViewActionBarNotification -> Navigator.openMessages(this)
                    clickedView === detailBinding.imageViewActionBarQrReader -> Navigator.openQrReader(this)
                    clickedView === mainBinding.textViewActionBarLogin -> {
                        val signHash: String? =
                            this.pref.getPreference(PreferenceStore.HashField.SIGNHASH, null)
                        if (signHash.isNullOrEmpty()) {
                            Navigator.showSecondSplash(this)
                            finish()
                        } else {
                            ActionHelper.confirmSignOut(this, this.pref) {
                                signOut()
                            }
                        }
                    }
                    clickedView === mainBinding.imageViewActionBarNotification -> Navigator.openMessages(this)
                    clickedView === listBinding.imageViewActionBarAction -> {
                        actionListener?.onActionClick()
                    }
                    clickedView === listBinding.imageViewActionBarBack ||
                            clickedView === detailBinding.imageViewActionBarBack ||
                            clickedView === viewerBinding.imageViewActionBarBack -> onBackPressed()
                    else -> onActionSelected(clickedView)
                }
            }
        }
    }

    private fun setupToolbar(mode: ViewMode) {
        supportActionBar?.let {
            it.elevation = 0F
            val barBinding = when (mode) {
                ViewMode.GDPR -> gdprBinding
                ViewMode.MAIN -> mainBinding
                ViewMode.LIST -> listBinding
                ViewMode.VIEWER -> viewerBinding
                ViewMode.DETAIL -> detailBinding
            }
            val title: CharSequence? = intent?.extras?.getString("key-title") ?: it.title
            it.displayOptions =
                ActionBar.DISPLAY_SHOW_CUSTOM
            it.customView = barBinding.root
            setActionBarTitle(title)
            updateUserName()

            ViewHelper.setVisible(listBinding.imageViewActionBarProgramAction, this is ProgramActivity)

            setupClickListeners(
                detailBinding.imageViewActionBarAction,
                detailBinding.imageViewActionBarBack,
                detailBinding.imageViewActionBarNotification,
                listBinding.imageViewActionBarNotification,
                mainBinding.textViewActionBarLogin,
                mainBinding.imageViewActionBarNotification,
                detailBinding.imageViewActionBarQrReader,
                listBinding.imageViewActionBarProgramAction,
                listBinding.imageViewActionBarBack,
                viewerBinding.imageViewActionBarBack,
                listBinding.imageViewActionBarAction
            )

            repo.fetchSettings { resource ->
                resource.data?.backgroundColor?.let { color ->
                    it.setBackgroundDrawable(ColorDrawable(Color.parseColor(color)))
                }
                resource.data?.textColor?.let { color ->
                    mainBinding.textViewActionBarLogin.setTextColor(Color.parseColor(color))
                    mainBinding.imageViewActionBarNotification.setColorFilter(Color.parseColor(color))
                    listBinding.imageViewActionBarNotification.setColorFilter(Color.parseColor(color))
                    detailBinding.textViewActionBarTitle.setTextColor(Color.parseColor(color))
                    detailBinding.imageViewActionBarQrReader.setColorFilter(Color.parseColor(color))
                    detailBinding.imageViewActionBarNotification.setColorFilter(Color.parseColor(color))
                    listBinding.imageViewActionBarProgramAction.setColorFilter(Color.parseColor(color))
                    detailBinding.imageViewActionBarBack.setColorFilter(Color.parseColor(color))
                    listBinding.imageViewActionBarAction.setColorFilter(Color.parseColor(color))
                    listBinding.imageViewActionBarBack.setColorFilter(Color.parseColor(color))
                    viewerBinding.imageViewActionBarBack.setColorFilter(Color.parseColor(color))
                    detailBinding.imageViewActionBarAction.setColorFilter(Color.parseColor(color))
                }
            }
        }
        observeContent()
        callback?.onLoadStarted()
    }

    private fun setupBottomNav() {
        bottomNavFullBinding.buttonBottomNavHome.setOnClickListener {
            Navigator.openMain(this)
        }
        bottomNavFullBinding.buttonBottomNavSpeaker.setOnClickListener {
            Navigator.openFaculty(this, bottomNavFullBinding.buttonBottomNavSpeaker.text.toString())
        }
        bottomNavFullBinding.buttonBottomNavMyVisits.setOnClickListener {
            Navigator.openMyVisits(
                this,
                bottomNavFullBinding.buttonBottomNavMyVisits.text.toString()
            )
        }
        bottomNavFullBinding.buttonBottomNavExhibitors.setOnClickListener {
            Navigator.openExhibitor(
                this,
                bottomNavFullBinding.buttonBottomNavExhibitors.text.toString()
            )
        }
        bottomNavFullBinding.buttonBottomNavPrograms.setOnClickListener {
            Navigator.openProgram(
                this,
                bottomNavFullBinding.buttonBottomNavPrograms.text.toString()
            )
        }

        repo.fetchSettings {
            val buttonColor = it.data?.textColor ?: ""
            val buttonBackgroundColor = it.data?.backgroundColor ?: ""
            styleNavButton(bottomNavFullBinding.buttonBottomNavHome, it.data?.backgroundColor, buttonColor)

            it.data?.menuItems?.forEach { item ->
                val button: AppCompatButton = when (item.type ?: return@forEach) {
                    "Home" -> bottomNavFullBinding.buttonBottomNavHome
                    "Exhibitors" -> bottomNavFullBinding.buttonBottomNavExhibitors
                    "Programme" -> bottomNavFullBinding.buttonBottomNavPrograms
                    "Faculties" -> bottomNavFullBinding.buttonBottomNavSpeaker
                    "Agenda" -> bottomNavFullBinding.buttonBottomNavMyVisits
                    else -> return@forEach
                }
                styleNavButton(button, buttonBackgroundColor, buttonColor, item.label)
            }
            callback?.onLoadCompleted()
        }
    }

    private fun styleNavButton(
        button: Button?,
        backgroundColor: String? = null,
        textColor: String? = null,
        name: String? = null
    ) {
        backgroundColor?.let {
            if (it.isNotEmpty()) button?.setBackground(
                ColorDrawable(
                    Color.parseColor(
                        it
                    )
                )
            )
        }
        textColor?.let {
            if (it.isNotEmpty()) button?.setTextColor(Color.parseColor(it))
        }
        name?.let {
            val formatted = name.lowercase().capitalize(Locale.ROOT)
            button?.text = formatted
        }
    }

    private fun updateNotificationCounter(messages: List<Message>?) {
        val unreadCount = messages
            ?.let { list -> list.filter { item -> !item.isRead } }
            ?.size ?: 0
        DeviceUtils.setBadgeCount(
            this,
            unreadCount
        )
        detailBinding.textViewActionBarNotificationCounter.apply {
            ViewHelper.setVisible(
                this,
                messages?.any { !it.isRead } ?: false
            )
            setText("${messages?.let { it.filter { item -> !item.isRead }.size }}")
        }
    }

    private fun observeContent() {
        repo.observeMessages {
            updateNotificationCounter(it)
        }
        repo.fetchMessages(false) {
            if (it.status != ResultStatus.LOADING) {
                updateNotificationCounter(it.data)
            }
        }
    }

    private fun signOut() {
        SelectedContact.instance.currentContact?.authId
            ?.let { FirebaseMessaging.getInstance().unsubscribeFromTopic(it); }
        BitmapLoader.deleteDocuments(WeakReference(this))
        repo.clearSession()
        updateUserName()
        Navigator.showSecondSplash(this)
        FirestoreContacts.INSTANCE.setNetworkEnabledTask(false, null)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gdprBinding = ViewToolbarGdprBinding.inflate(layoutInflater)
        mainBinding = ViewToolbarMainBinding.inflate(layoutInflater)
        listBinding = ViewToolbarListBinding.inflate(layoutInflater)
        viewerBinding = ViewToolbarViewerBinding.inflate(layoutInflater)
        detailBinding = ViewToolbarDetailBinding.inflate(layoutInflater)
        bottomNavFullBinding = BottomNavFullBinding.inflate(layoutInflater)
        setupToolbar(screenType)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        // The subclass has set its content by now: a bottom bar included there replaces the
        // detached copy, so the wiring and styling below reach the screen.
        findViewById<View>(R.id.buttonBottomNavHome)?.let {
            bottomNavFullBinding = BottomNavFullBinding.bind(it.parent as View)
        }
        setupBottomNav()
        super.onPostCreate(savedInstanceState)
    }

    protected fun setActionBarTitle(title: CharSequence?) {
        title?.let {
            gdprBinding.textViewActionBarTitle.text = getString(R.string.privacy_policy_title)
            viewerBinding.textViewActionBarTitle.text = it
            mainBinding.textViewActionBarLogin.text = it
            listBinding.textViewActionBarTitle.text = it
            detailBinding.textViewActionBarTitle.text = it
        }
    }

    protected fun updateUserName() {
        val firstName =
            pref.getPreference<String>(PreferenceStore.HashField.FIRSTNAME, null)
        val lastName = pref.getPreference<String>(PreferenceStore.HashField.LASTNAME, null)

        mainBinding.textViewActionBarLogin.text = when {
            !firstName.isNullOrEmpty() && !lastName.isNullOrEmpty() -> String.format(
                "%s %s",
                firstName,
                lastName
            )
            firstName.isNullOrEmpty() -> if (lastName.isNullOrEmpty()) getString(R.string.login) else lastName
            else -> firstName
        }
    }
}
