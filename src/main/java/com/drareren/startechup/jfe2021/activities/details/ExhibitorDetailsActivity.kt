/*
 * Shows one exhibitor passed in the launching intent and lets the user mark it as a visit, edit a
 * note or rate it. onInitView reads the parcelable under "key-exhibitor", fills the detail rows
 * and hides any row whose text is empty, then bindExhibitor fills the header, title, type and
 * three toggle buttons. Each button's edit goes through requestExhibitorUpdate to the repository,
 * whose returned exhibitor is passed back into bindExhibitor so the button states and listeners
 * follow the stored data. The lateinit binding is set in onCreate, and any view access before that
 * would throw.
 */
package com.drareren.startechup.jfe2021.activities.details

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
import com.drareren.startechup.jfe2021.databinding.ActivityExhibtorDetailsBinding
import com.drareren.startechup.jfe2021.device.ActionHelper
import com.drareren.startechup.jfe2021.device.DeviceUtils
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.services.sync.SyncType

class ExhibitorDetailsActivity : BaseShellActivity() {

    private lateinit var binding: ActivityExhibtorDetailsBinding

    /**
     * Only the action bar action button is handled, and it passes a fixed string to
     * DeviceUtils.shareText; other view ids do nothing.
     */
    override fun onActionSelected(view: View) {
        when (view.id) {
            R.id.imageViewActionBarAction -> DeviceUtils.shareText(
                this,
                "What to share?"
            )
        }
    }

    /*
    ---------------
    LIFECYCLE
    ---------------
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated before setContentView so the layout root exists; every later method reaches the
        // views only through this binding.
        binding =
            ActivityExhibtorDetailsBinding.inflate(
                layoutInflater
            )
        setContentView(binding.root)

        // set title
        repo.submitTitle(title as String)

        binding.scrollView.scrollTo(0, 0)
    }

    // Runs on create and on each sync of the exhibitors.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {
        val extras = intent.extras
        // With no extras, or no exhibitor under this key, the whole block is skipped and the views
        // keep their layout defaults.
        extras?.getParcelable<Exhibitor>("key-exhibitor")?.let { exhibitor ->

            bindExhibitor(exhibitor)

            // fill details
            binding.textViewFirm.text = exhibitor.name
            // A row is shown only when its text ended up non-empty, and every row below repeats
            // this pattern.
            ViewHelper.setVisible(binding.layoutFirm, binding.textViewFirm.text.isNullOrEmpty().not())

            binding.textViewStand.text = exhibitor.standName

            val floorPlanId = exhibitor.floorPlanId
            val floorPlanName = exhibitor.floorPlanName
            // Both the floor plan id and the name are needed to make the stand clickable. If
            // either is missing, the stand text gets a left location icon and no click listener.
            if (floorPlanId.isNullOrEmpty().not() && floorPlanName.isNullOrEmpty().not()) {
                binding.textViewStand.setOnClickListener(MapClickListener(exhibitor, this))
            } else {
                binding.textViewStand.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_location_on_black_24dp,
                    0,
                    0,
                    0
                )
            }
            ViewHelper.setVisible(binding.layoutStand, binding.textViewStand.text.isNullOrEmpty().not())

            binding.textViewWebsite.text = exhibitor.website
            ViewHelper.setVisible(binding.layoutWebsite, binding.textViewWebsite.text.isNullOrEmpty().not())

            binding.textViewEmail.text = exhibitor.email
            ViewHelper.setVisible(binding.layoutEmail, binding.textViewEmail.text.isNullOrEmpty().not())

            binding.textViewPhone.text = exhibitor.phone
            ViewHelper.setVisible(binding.layoutPhone, binding.textViewPhone.text.isNullOrEmpty().not())

            // The non-empty address parts are joined by single spaces, so "A", null, "B", "" gives
            // "A B". If every part is empty, the text is "" and the row is hidden.
            binding.textViewAddress.text = listOf(exhibitor.addressLine1, exhibitor.addressLine2,
                exhibitor.addressZip, exhibitor.addressCountry).filterNot { it.isNullOrEmpty() }.joinToString(" ")
            ViewHelper.setVisible(binding.layoutAddress, binding.textViewAddress.text.isNullOrEmpty().not())

            binding.textViewAbout.text = exhibitor.about
            ViewHelper.setVisible(binding.layoutAbout, binding.textViewAbout.text.isNullOrEmpty().not())
        }
    }

    /**
     * Fills the parts that change when the exhibitor is updated and is called again with each
     * repository result. Each call starts a new image load and replaces all three button listeners
     * so that they capture the given exhibitor.
     */
    private fun bindExhibitor(exhibitor: Exhibitor) {
        // header drawable
        Glide.with(applicationContext)
            .asBitmap()
            .load(exhibitor.imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                // When the image fails to load, the header image view is hidden.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    ViewHelper.hide(
                        binding.imageViewHeader
                    )
                }

                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    binding.imageViewHeader.setImageBitmap(resource)
                    // The bitmap is set first, then faded in with the platform fade_in animation
                    // and a duration argument of 1000.
                    ViewHelper.fadeIn(
                        android.R.anim.fade_in, 1000,
                        binding.imageViewHeader
                    )
                }
            })

        // fill body
        binding.textViewTitle.text = exhibitor.name
        binding.textViewType.text = exhibitor.type

        // setup toggle buttons
        binding.buttonMyVisits.isActivated = exhibitor.isMyVisit
        // The click sends the opposite of the button's current state. The button is not flipped
        // here; it changes only when the rebind sets isActivated from the returned exhibitor, so
        // an activated button sends isMyVisit = false.
        binding.buttonMyVisits.setOnClickListener {
            requestExhibitorUpdate(
                exhibitor.id,
                isMyVisit = binding.buttonMyVisits.isActivated.not()
            )
        }
        binding.buttonNotes.isActivated = exhibitor.hasNotes
        // This listener opens the note editor with the exhibitor's name and current notes.
        binding.buttonNotes.setOnClickListener(
            ShareClickListener(
                this,
                exhibitor
            )
        )
        binding.buttonEvaluate.isActivated = exhibitor.isEvaluated
        // This listener opens the evaluation editor with the stored rating and evaluation comment.
        binding.buttonEvaluate.setOnClickListener(
            NotesClickListener(this, exhibitor)
        )

        // set maquee
        ViewHelper.animateViews(binding.textViewTitle)
    }

    /**
     * Each caller names only the fields it changes and leaves the rest at their null defaults.
     */
    private fun requestExhibitorUpdate(
        id: Int?, isMyVisit: Boolean? = null,
        notes: String? = null, rating: Int? = null, comment: String? = null
    ) {
        repo.updateExhibitor(id, isMyVisit, notes, rating, comment,
            {
                // Rebinds the header, title, type and toggle buttons from the exhibitor the
                // repository returns, so the listeners then hold the updated item. The detail rows
                // filled in onInitView are not refreshed here.
                bindExhibitor(it)
            })
    }

    /**
     * Only exhibitor syncs are requested for this screen.
     */
    override fun getSyncTasks(): Array<SyncType> = arrayOf<SyncType>(
        SyncType.EXHIBITORS
    )

    override val screenType: ViewMode get() = ViewMode.DETAIL

    /**
     * Opens the floor plan using the exhibitor's floor plan id and name, with the exhibitor name
     * as a further argument. It is attached only when both floor plan values are non-empty.
     */
    private class MapClickListener(
        private val item: Exhibitor,
        private val activity: ExhibitorDetailsActivity
    ) :
        View.OnClickListener {
        override fun onClick(view: View) {
            Navigator.openFloorPlan(
                activity,
                item.floorPlanId,
                item.floorPlanName,
                item.name
            )
        }
    }

    /**
     * Edits the rating and comment. The editor title is taken from the title view's current text
     * rather than from item, and the result is sent with only rating and comment set.
     */
    private class NotesClickListener(
        private val activity: ExhibitorDetailsActivity,
        private val item: Exhibitor
    ) :
        View.OnClickListener {
        override fun onClick(view: View) {
            ActionHelper.NoteEditor.editEvaluation(
                activity,
                activity.binding.textViewTitle.text.toString(),
                item.rating,
                item.evaluationComment
            ) { rating, comment ->
                activity.requestExhibitorUpdate(
                    item.id,
                    rating = rating,
                    comment = comment
                )
            }
        }
    }

    /**
     * Edits the exhibitor's notes and sends the saved text back with only notes set. Here item is
     * the exhibitor from the latest bind, because each rebind attaches a new instance.
     */
    private class ShareClickListener(
        private val activity: ExhibitorDetailsActivity,
        private val item: Exhibitor
    ) :
        View.OnClickListener {
        override fun onClick(view: View) {
            ActionHelper.NoteEditor.editNote(
                activity,
                item.name,
                item.notes
            ) { notes: String ->
                activity.requestExhibitorUpdate(
                    item.id,
                    notes = notes
                )
            }
        }
    }
}
