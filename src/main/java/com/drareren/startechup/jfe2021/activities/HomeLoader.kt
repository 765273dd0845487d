/*
 * Loads the settings through the activity's repository and fills the home screen from them inside
 * the fetch callback. When the result carries data, the callback sizes and populates the section
 * table, recolors the search view and toolbar, and starts three Glide image loads. It sets the two
 * button labels, registers the FCM token, starts both sync services and hides the progress bar.
 * When the data is null, only the progress bar is shown, and its description text always copies
 * the bar's final visibility.
 */
package com.drareren.startechup.jfe2021.activities

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.services.sync.MainSyncService
import com.drareren.startechup.jfe2021.services.sync.MyVisitsSyncService

/**
 * Runnable that fills the home screen from the latest settings and starts the sync services once that
 * data is present.
 */
class HomeLoader(private val view: View,
                 private val activity: MainActivity
                 ) : Runnable {
    override fun run() {
        // Every step below runs in this callback, so nothing on the home screen changes until a
        // settings result arrives.
        activity.repo.fetchSettings {
            val progressBar = activity.binding.contentHome.progressBarHome
            val description = activity.binding.contentHome.textProgressBarDescriptionHome

            it.data?.apply {
                // The listener below captures this count, so any later resize uses the section
                // count from this settings result.
                val numOfSections = activity.computeRowCount(this)

                // Resize the section table whenever its measured height changes
                activity.binding.contentHome.sectionTable.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // activity.rowCount holds the last height seen, so a layout pass at an
                        // unchanged height does nothing, while a change from 0 to 480, say,
                        // triggers one resize and records 480.
                        if (activity.rowCount != v.height) {
                            activity.resizeTable(numOfSections, v.width, itemsPerRow)

                            activity.rowCount = v.height
                        }
                    }
                })

                // Sections are populated with the same count the resize listener uses, so layout
                // and content agree.
                activity.populateSection(this, numOfSections)
                activity.binding.searchView.background = ColorDrawable(Color.parseColor(backgroundColor))
                ViewHelper.applyColor(activity.mainBinding.toolbar, accentColor)
                // The top image is shown only once its bitmap is ready, and the view is hidden
                // when the load fails.
                Glide.with(activity.applicationContext)
                    .asBitmap()
                    .load(topImageUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            activity.binding.contentHome.imageViewHomeTop.setImageBitmap(resource)
                            ViewHelper.showViews(activity.binding.contentHome.imageViewHomeTop)
                        }

                        // Nothing is done on clear, so the bitmap already set stays on the view.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            ViewHelper.hideViews(activity.binding.contentHome.imageViewHomeTop)
                        }
                    })

                // The logo is loaded straight into its ImageView with no show or hide handling,
                // unlike the top and bottom images.
                Glide.with(activity.applicationContext)
                    .load(logoImageUrl)
                    .into(activity.binding.contentHome.imageViewHomeLogo)

                // The bottom image follows the same show-on-ready, hide-on-failure pattern as the
                // top image.
                Glide.with(activity.applicationContext)
                    .asBitmap()
                    .load(bottomImageUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            activity.binding.contentHome.imageViewHomeBottom.setImageBitmap(resource)
                            ViewHelper.showViews(activity.binding.contentHome.imageViewHomeBottom)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            ViewHelper.hideViews(activity.binding.contentHome.imageViewHomeBottom)
                        }
                    })


                activity.binding.contentHome.primaryButton.text = primaryButtonText

                activity.binding.contentHome.secondaryButton.text = secondaryButtonText

                // The FCM token and both sync services are started only after the settings data has
                // arrived.
                activity.repo.registerFcmToken()

                MainSyncService.start(activity)
                MyVisitsSyncService.start(activity)

                // The bar is hidden only on this data path, after every view has been configured
                // and the services started.
                progressBar.visibility = View.GONE
            } ?: run {
                // A result with null data leaves the screen unfilled and keeps the progress bar
                // visible.
                progressBar.visibility = View.VISIBLE
            }
            // This runs after both branches, so the description is always shown or hidden together
            // with the progress bar.
            description.visibility = progressBar.visibility
        }
    }
}
