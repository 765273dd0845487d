/*
 * Passes a bitmap from the caller to a full-screen viewer through a static field rather than the
 * intent: show stores it and starts the activity, and onCreate reads it back. Each show replaces
 * the stored bitmap, and closing the viewer does not clear it.
 */
package com.drareren.startechup.jfe2021.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import com.drareren.startechup.jfe2021.databinding.ActivityImageViewerBinding
import java.lang.ref.WeakReference

/** Shows one image full screen; a tap on it closes the screen. */
class ActivityImageViewer : AppCompatActivity() {

    private lateinit var binding: ActivityImageViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        binding.imageViewFullScreen.setImageBitmap(bitmap)
        binding.imageViewFullScreen.setOnClickListener { finish() }
    }

    companion object {
        /** The image to show; kept here because a bitmap may be too large for an intent's extras. */
        private var bitmap: Bitmap? = null

        /**
         * Opens the viewer on [bitmap], zooming out of [view], the view it was tapped in. Does
         * nothing once the caller activity has been collected.
         */
        @JvmStatic
        fun show(activity: WeakReference<Activity>, bitmap: Bitmap, view: View) {
            val caller = activity.get() ?: return
            // Stored before startActivity so the new activity's onCreate finds it.
            this.bitmap = bitmap
            // The scale-up starts from the tapped view's own bounds: its top-left corner (0, 0),
            // at its full width and height.
            val options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
            caller.startActivity(Intent(caller, ActivityImageViewer::class.java), options.toBundle())
        }
    }
}
