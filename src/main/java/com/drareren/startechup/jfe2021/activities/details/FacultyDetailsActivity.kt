/*
 * Shows one faculty member's details: a header image with their name, a short bio and their
 * sessions, all taken from the Faculty parcel in the launching intent. onInitView binds the three
 * sections. The visits button, the notes listener and the evaluate listener all call
 * requestFacultyUpdate, whose repository callback rebinds the same sections with the returned
 * record. The binding is assigned in onCreate and is read by every bind method and by both
 * listener classes.
 */
package com.drareren.startechup.jfe2021.activities.details

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.databinding.ActivityFacultyDetailsBinding
import com.drareren.startechup.jfe2021.device.DeviceUtils
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.TextFormatter
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.schedule.adapter.ProgramAdapter
import com.drareren.startechup.jfe2021.ui.adapters.list.decoration.ItemSpacing
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.services.sync.SyncType

class FacultyDetailsActivity : BaseShellActivity() {

    /**
     * Internal so the listener classes can read the displayed title.
     */
    internal lateinit var binding: ActivityFacultyDetailsBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFacultyDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Requires the activity title to be a non-null String; a null title or any other
        // CharSequence makes the cast throw.
        repo.submitTitle(title as String)

        binding.scrollView.scrollTo(0, 0)
        // Added once here rather than in bindPrograms, because bindPrograms runs again after every
        // update and would stack spacings.
        binding.recyclerViewProgram.addItemDecoration(ItemSpacing())
    }

    // Runs on create and on each sync of the speakers.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {
        // extras
        intent.extras?.getParcelable<Faculty>("key-faculty")?.run {

            // A missing extra or absent Faculty leaves every section unbound.
            bindHeader(this)
            bindShortBio(this)
            bindPrograms(this)
        }
    }

    private fun bindPrograms(faculty: Faculty) {

        // The list sits inside the scroll view, so its own nested scrolling is off and the outer
        // view scrolls everything together.
        ViewCompat.setNestedScrollingEnabled(binding.recyclerViewProgram, false);

        // A new adapter is built on each bind, replacing the previous one along with its click
        // listener.
        val adapter = ProgramAdapter()
        binding.recyclerViewProgram.adapter = adapter

        adapter.setOnItemClickListener { item, itemView, position ->
            Navigator.openProgramDetails(this, item)
        }

        // Hands the repository a callback that refreshes this adapter.
        repo.notifyIfNotEmpty {
            adapter.refresh()
        }

        val items = repo.getFacultySessions(faculty)
        adapter.setItems(items)

       // Hides the whole programs section when the faculty has no sessions.
       ViewHelper.setVisible(binding.layoutPrograms, items.isNotEmpty())
    }

    private fun bindShortBio(faculty: Faculty) {

        binding.textViewShortBio.text = TextFormatter.INSTANCE.fromHtml(faculty.shortBio)

        // The emptiness check uses the converted text read back from the view, not the raw HTML
        // field.
        val shortBio = binding.textViewShortBio.text
        ViewHelper.setVisible(binding.layoutShortBio, shortBio.isNullOrEmpty().not())
    }

    /**
     * Each caller sets only the fields it edits and leaves the rest null; for example, the visits
     * button passes only myVisits.
     */
    internal fun requestFacultyUpdate(
            facultyId: String,
            myVisits:  Boolean? = null,
            notes: String? = null,
            rating: Int? = null,
            comment: String? = null
    ) {

        // set data
        repo.updateFaculty(
                facultyId,
                myVisits,
                notes,
                rating,
                comment
        ) {
            // A null result skips rebinding, so the screen keeps its old data.
            it ?: return@updateFaculty

            // Rebinding makes the buttons' activated states and the faculty captured by each
            // listener match the saved record.
            bindHeader(it)
            bindShortBio(it)
            bindPrograms(it)
        }
    }

    private fun bindHeader(faculty: Faculty) {

        // A custom target receives the bitmap, so the header can be faded in once it is ready, or
        // hidden if loading fails.
        Glide.with(this)
                .asBitmap()
                .load(faculty.imageUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                        binding.imageViewHeader.setImageBitmap(resource)
                        ViewHelper.fadeIn(android.R.anim.fade_in, 1000, binding.imageViewHeader)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        ViewHelper.hide(binding.imageViewHeader)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })


        // With firstName "Ana" and lastName "Diaz" the title is "Diaz, Ana"; with only one name it
        // is that name alone; with neither it is null, which clears the title.
        val title = when {

            faculty.firstName.isNullOrEmpty().not() && faculty.lastName.isNullOrEmpty().not() -> String.format("%s, %s", faculty.lastName, faculty.firstName)
            faculty.firstName.isNullOrEmpty().not() -> faculty.firstName
            faculty.lastName.isNullOrEmpty().not() -> faculty.lastName
            else -> null
        }

        binding.textViewTitle.text = title
        binding.buttonMyVisits.isActivated = faculty.isInMyVisits
        // Requests the opposite of the current state; the button changes only when the rebind
        // after the update sets isActivated from the returned record.
        binding.buttonMyVisits.setOnClickListener {

            val id = faculty.id
            requestFacultyUpdate(id, binding.buttonMyVisits.isActivated.not())
        }

        binding.buttonNotes.isActivated = faculty.hasNotes
        // Notes are edited through the share listener, which sends the dialog result as the notes
        // argument.
        binding.buttonNotes.setOnClickListener(ShareClickListener(this, faculty))

        binding.buttonEvaluate.isActivated = faculty.isEvaluated
        binding.buttonEvaluate.setOnClickListener(EvaluateClickListener(this, faculty))

        ViewHelper.animateViews(binding.textViewTitle)
    }

    /**
     * Limits this screen's syncing to faculty data.
     */
    override fun getSyncTasks(): Array<SyncType>? {

        return arrayOf(
                SyncType.FACULTIES
        )
    }

    override val screenType: ViewMode
        get() = ViewMode.DETAIL

    override fun onActionSelected(view: View) {

        // for example, page share
        if (R.id.imageViewActionBarAction == view.id)
            // Any other selected view does nothing; the shared text is the same fixed string for
            // every faculty.
            DeviceUtils.shareText(this, "What to share?");
    }
}
