/*
 * Shows the session programme in one of three interchangeable fragments held in a single
 * container, under a bottom navigation bar and above an optional tappable footer image. Fragments
 * get sessions through EventsLiveData: an observer they register is filled by the repository at
 * once and again on every refresh, and onInitView triggers that refresh. Each fragment switch, at
 * creation or from the action-bar menu, first empties every observer and refresh listener, so only
 * the fragment now shown hears later loads. The footer image and link come from themeManager's
 * settings, and the image is hidden again if it fails to load.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.databinding.ActivityProgrammeBinding
import com.drareren.startechup.jfe2021.calendar.CalendarFragment
import com.drareren.startechup.jfe2021.calendar.EventsFragment
import com.drareren.startechup.jfe2021.calendar.ProgramsFragment
import com.drareren.startechup.jfe2021.fragments.BaseBindingFragment
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.afollestad.materialdialogs.MaterialDialog

class ProgramActivity : BaseShellActivity() {

    private lateinit var binding: ActivityProgrammeBinding

    private val eventsLiveData = EventsLiveData()

    /**
     * SESSIONS is the only sync this screen asks the base shell to run.
     */
    override fun getSyncTasks(): Array<SyncType> = arrayOf(SyncType.SESSIONS)
    override val screenType: ViewMode
        get() = ViewMode.LIST

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be set here, before setupLayoutBottomNav and the footer callbacks
        // below, which all read it.
        binding = ActivityProgrammeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupLayoutBottomNav()
        // The activity title has to be a plain String here, since the cast fails on any other
        // CharSequence.
        repo.submitTitle(title as String)
        // ProgramsFragment is the starting view, the same one the menu falls back to for unknown
        // indexes.
        showFragment(ProgramsFragment())
        // Each setting is handled on its own: a null image URL skips loading and a null link
        // leaves the footer without a click listener, and every later settings update loads and
        // binds again.
        themeManager.observe { settings ->
            settings.footerImageUrl?.let { loadFooterImage(it) }
            settings.footerLinkUrl?.let { bindFooterAction(it) }
        }
    }

    // Runs on create and on each sync of the sessions.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) = eventsLiveData.refresh()

    /** The settings, whose tab colour the fragments paint their tab strips with. */
    fun getTabColorLiveData() = themeManager

    /**
     * Fragments call this to register their session observers and refresh listeners with the
     * shared instance.
     */
    fun getEventsLiveData() = eventsLiveData

    /**
     * The repository's sessions for the fragments: an observer gets them at once and again after
     * each refresh, which first tells the refresh listeners.
     */
    inner class EventsLiveData {
        /**
         * Observers are kept until clear() runs, so every one of them is reloaded on each refresh.
         */
        private val observers = mutableListOf<(Resource<List<Session>>) -> Unit>()
        private val refreshListeners = mutableListOf<() -> Unit>()

        /**
         * Adding before loading means a refresh that arrives during this first load also reaches
         * the new observer.
         */
        fun observe(observer: (Resource<List<Session>>) -> Unit) {
            observers.add(observer)
            repo.loadSessions(observer)
        }

        /**
         * Duplicates are not filtered, so a listener added twice runs twice on each refresh.
         */
        fun addRefreshListener(listener: () -> Unit) = refreshListeners.add(listener)

        /**
         * Listeners run before any reload starts, and each observer triggers its own repository
         * load, so two observers mean two loadSessions calls per refresh.
         */
        fun refresh() {
            refreshListeners.forEach { it() }
            observers.forEach { repo.loadSessions(it) }
        }

        fun clear() {
            observers.clear()
            refreshListeners.clear()
        }
    }

    override fun onActionSelected(view: View) {
        // Only the programme action icon opens the menu; every other action view is ignored.
        if (view == listBinding.imageViewActionBarProgramAction) {
            MaterialDialog.Builder(this).apply {
                // The position of each entry in this array picks the fragment in the when below.
                items(R.array.program_menu)
                itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(
                        dialog: MaterialDialog,
                        view: View?,
                        index: Int,
                        text: CharSequence
                    ) {
                        // Swap the displayed program view according to the chosen menu entry
                        showFragment(
                            when (index) {
                                // Index 2 shows EventsFragment, 1 shows CalendarFragment, and 0 or
                                // any other index shows ProgramsFragment, so the order of
                                // program_menu decides which entry opens which view.
                                2 -> EventsFragment()
                                1 -> CalendarFragment()
                                else -> ProgramsFragment()
                            }
                        )
                    }
                })
            }.show()
        }
    }

    /**
     * Home opens the main screen with no extra value, while the other four buttons pass their
     * label text from bottomNavFullBinding along to the Navigator call.
     */
    private fun setupLayoutBottomNav() {
        binding.layoutBottomNav.buttonBottomNavHome.setOnClickListener {
            Navigator.openMain(this)
        }
        binding.layoutBottomNav.buttonBottomNavPrograms.setOnClickListener {
            Navigator.openProgram(this, bottomNavFullBinding.buttonBottomNavPrograms.text.toString())
        }
        binding.layoutBottomNav.buttonBottomNavMyVisits.setOnClickListener {
            Navigator.openMyVisits(this, bottomNavFullBinding.buttonBottomNavMyVisits.text.toString())
        }
        binding.layoutBottomNav.buttonBottomNavSpeaker.setOnClickListener {
            Navigator.openFaculty(this, bottomNavFullBinding.buttonBottomNavSpeaker.text.toString())
        }
        binding.layoutBottomNav.buttonBottomNavExhibitors.setOnClickListener {
            Navigator.openExhibitor(this, bottomNavFullBinding.buttonBottomNavExhibitors.text.toString())
        }
    }

    private fun showFragment(fragment: BaseBindingFragment) {
        // The fragment shown so far stops hearing of the sessions; the new one registers anew.
        eventsLiveData.clear()
        // replace removes whichever fragment held the container, and commit only schedules the
        // swap, so the new fragment attaches and registers its observer after clear() has already
        // run.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    private fun loadFooterImage(imageUrl: String) {
        // The view is shown before the load starts and is hidden again only in onLoadFailed, so a
        // failing URL leaves no empty footer behind.
        ViewHelper.showViews(binding.imageViewFooter)
        // Using the application context ties the request to the application rather than to this
        // activity's lifecycle.
        Glide.with(applicationContext)
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    ViewHelper.hideViews(binding.imageViewFooter)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // The view is shown again here because an earlier failed load may have hidden
                    // it.
                    binding.imageViewFooter.setImageBitmap(resource)
                    ViewHelper.showViews(binding.imageViewFooter)
                }
            })
    }

    private fun bindFooterAction(action: String) {
        // The SIGNHASH value is read from preferences at tap time, not at bind time, and the web
        // viewer is opened with no title.
        binding.imageViewFooter.setOnClickListener {
            Navigator.openWebViewer(
                this, null, action, pref.read<String>(PreferenceStore.AuthField.SIGNHASH)
            )
        }
    }
}
