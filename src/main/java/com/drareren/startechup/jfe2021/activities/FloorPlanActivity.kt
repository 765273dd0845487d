/*
 * Shows a zoomable floor plan image and, when the intent carries x and y map coordinates, a pin
 * over that spot. onCreate parses the coordinates, then loadFloorPlan registers an onReady hook
 * and fetches the plan bitmap with Glide into the SubsamplingScaleImageView. Readiness, every pan
 * and every zoom all call placePin, which shows the pin and queues a PinPositioner to run before
 * the next draw. The positioner converts the source coordinates into view pixels through the map's
 * current transform and moves or hides the pin.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.view.OneShotPreDrawListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.databinding.ActivityFloorPlanBinding
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.api.K4EApi

class FloorPlanActivity : BaseShellActivity() {
    private lateinit var binding: ActivityFloorPlanBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFloorPlanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repo.submitTitle(title as String)

        // Extras are strings; trimming and stripping commas turns "1,234.5" into 1234.5. A missing
        // extra gives null, which makes placePin do nothing, while text that toFloat cannot parse
        // throws.
        val sourceX = intent.extras?.getString("key-location-x")?.trim()?.replace(",", "", false)?.toFloat()
        val sourceY = intent.extras?.getString("key-location-y")?.trim()?.replace(",", "", false)?.toFloat()

        binding.imageViewMap.setOnStateChangedListener(object :
            SubsamplingScaleImageView.OnStateChangedListener {
            override fun onCenterChanged(newCenter: PointF?, origin: Int) {
                placePin(sourceX, sourceY)
            }

            override fun onScaleChanged(newScale: Float, origin: Int) {
                placePin(sourceX, sourceY)
            }
        })

        loadFloorPlan(sourceX, sourceY)
    }

    private fun loadFloorPlan(sourceX: Float?, sourceY: Float?) {
        // The listener is set before the load starts so the first pin placement happens once the
        // image is ready.
        binding.imageViewMap.setOnImageEventListener(object : SubsamplingScaleImageView.DefaultOnImageEventListener() {
            override fun onReady() {
                placePin(sourceX, sourceY)
            }
        })
        Glide.with(this)
            .asBitmap()
            .load(K4EApi.ServiceFactory.hostUrl("https://floorplan.example/ext/mobile?e=1287&file=plan"))
            .into(object : CustomTarget<Bitmap>(){
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    binding.imageViewMap.setImage(ImageSource.bitmap(resource))
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

            })
    }

    // Moves the pin onto the given map coordinates, or hides it when they are not visible.
    class PinPositioner(
        private val pin: View,
        private val activity: FloorPlanActivity,
        private val sourceX: Float?,
        private val sourceY: Float?
    ) : Runnable {
        override fun run() {
            // xOffset centres the pin horizontally on the point; yOffset lifts it by its height
            // less 2dp scaled by the map zoom, so its lower end sits on the point. For a 40x60 px
            // pin, 6 px for 2dp and scale 0.5, yOffset is 57, and a point at (300, 400) puts the
            // pin at (280, 343).
            val xOffset = pin.width / 2f
            val yOffset =
                pin.height - ViewHelper.dpToPx(activity.applicationContext, 2f) * activity.binding.imageViewMap.scale
            // placePin creates this runnable only with non-null sourceX and sourceY.
            val point = activity.binding.imageViewMap.sourceToViewCoord(sourceX!!, sourceY!!)
            if (point != null) {
                pin.x = point.x - xOffset
                pin.y = point.y - yOffset
            } else {
                ViewHelper.hideViews(activity.binding.imageViewExhibitorLocation)
            }
        }
    }

    private fun placePin(sourceX: Float?, sourceY: Float?) {
        if (sourceX != null && sourceY != null) {
            val pin = binding.imageViewExhibitorLocation
            ViewHelper.showViews(pin)
            // Positioning waits for the pre-draw pass so the pin's width and height are measured;
            // each call adds a new one-shot listener.
            OneShotPreDrawListener.add(pin, PinPositioner(pin, this, sourceX, sourceY))
        }
    }

    override fun getSyncTasks(): Array<SyncType>? = null

    override val screenType: ViewMode get() = ViewMode.VIEWER
    override fun onActionSelected(view: View) {}

    /**
     * Left empty because the plan and pin are set up in onCreate.
     */
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {
    }
}
