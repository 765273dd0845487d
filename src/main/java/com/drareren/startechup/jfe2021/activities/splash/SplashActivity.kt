/*
 * Startup screen that asks for camera and storage permissions while a repository sync runs, then
 * picks the splash artwork and moves on. Once the permission callback fires, logged-in users fetch
 * a splash reference (date and background colour) from the repository, with stored preferences as
 * the fallback; other users go straight to the stored values. showSplash applies the colour, then
 * reuses the cached second-splash image when the date is unchanged, or downloads it with Glide and
 * caches it. Every path ends in a 3-second delayed navigation that finishes this activity, either
 * to the second splash or through the GDPR check to the main screen.
 */
package com.drareren.startechup.jfe2021.activities.splash

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.drareren.startechup.jfe2021.activities.base.BaseActivity
import com.drareren.startechup.jfe2021.api.K4EApi
import com.drareren.startechup.jfe2021.device.BitmapLoader
import com.drareren.startechup.jfe2021.device.Checks
import com.drareren.startechup.jfe2021.device.DeviceUtils
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.PermissionHelper
import com.drareren.startechup.jfe2021.core.preferences.AuthChecker
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.databinding.ActivitySplashBinding
import com.drareren.startechup.jfe2021.services.sync.SyncType
import java.lang.ref.WeakReference

class SplashActivity : BaseActivity() {

    private lateinit var binding: ActivitySplashBinding

    private val requiredPermissions = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Shared continuation passed to every PermissionHelper call, so routing starts from whichever
     * path reports the permissions as settled.
     */
    private val permissionCallback: () -> Unit = {
        routeFromStart()
    }

    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {}
    override fun getSyncTasks(): Array<SyncType>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The permission request and repo.syncAll start together; the sync does not wait for the
        // user's answer.
        requestStartupPermissions()
        repo.syncAll()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Re-checks the permissions when a launched activity returns, for example a settings
        // screen; the trailing lambda asks for them again through the same request path.
        PermissionHelper.ensurePermissions(this, requestCode, requiredPermissions.toTypedArray(), permissionCallback) {
            requestStartupPermissions()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1000 must match the one used in requestStartupPermissions, or the result
        // would not be tied to this request.
        PermissionHelper.handlePermissionResult(
            WeakReference(this),
            1000,
            permissions,
            grantResults,
            permissionCallback
        )
    }

    private fun requestStartupPermissions() {
        PermissionHelper.requestPermissions(
            WeakReference(this),
            1000,
            requiredPermissions.toTypedArray(),
            permissionCallback
        )
    }

    private fun loadSplashRef() {
        repo.loadSplash {
            when(it.status) {
                ResultStatus.SUCCESS -> {
                    val curDate = it.data?.date
                    val refBgColor = it.data?.backgroundColor
                    showSplash(curDate, refBgColor)
                    // Saving comes after showSplash because showSplash reads the stored DATE to
                    // compare; if saveSplashRef writes that field first, the dates would always
                    // match and a new image would never be downloaded.
                    pref.saveSplashRef(curDate, refBgColor)
                }
                ResultStatus.ERROR -> {
                    // On error the stored reference is reused, so the date comparison in
                    // showSplash normally matches and the cached image is shown.
                    val curDate = pref.get<String>(PreferenceStore.StringField.DATE)
                    val refBgColor = pref.get<String>(PreferenceStore.StringField.BACKGROUND_COLOR)
                    showSplash(curDate, refBgColor)
                }
                else -> {}
            }
        }
    }

    private fun routeFromStart() {
        if (AuthChecker.check(applicationContext).isLoggedIn) {
            loadSplashRef()
        } else {
            // Logged-out users never contact the repository and see only the last stored
            // reference.
            val curDate = pref.get<String>(PreferenceStore.StringField.DATE)
            val refBgColor = pref.get<String>(PreferenceStore.StringField.BACKGROUND_COLOR)
            showSplash(curDate, refBgColor)
        }
    }

    private fun checkGdpr() {
        // A missing or empty GDPR entry opens the GDPR screen, whose callback finishes this
        // activity; any stored value goes on to the main screen after the delay.
        val isGdprInProgress = pref.get<String>(PreferenceStore.IntField.GDPR).isNullOrEmpty()
        if (isGdprInProgress) {
            Navigator.openGdpr(this@SplashActivity) {
                finish()
            }
        } else {
            openMainAfterDelay()
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as an
     * empty one; such a colour leaves the splash's own background.
     */
    private fun showSplash(curDate: String?, refBgColor: String?) {
        refBgColor?.let {
            runCatching { binding.imageViewSplash.background = ColorDrawable(Color.parseColor(it)) }
        }

        // Same reference date as last time: reuse the cached splash image instead of downloading it
        val oldDate = pref.get<String>(PreferenceStore.StringField.DATE)
        if (Checks.INSTANCE.equalStrings(curDate, oldDate)) {
            // A null bitmap means no cached file exists, so the second splash is skipped and the
            // GDPR check runs instead.
            BitmapLoader.loadBitmap(WeakReference(this), "file-second-splash")?.also {
                openSecondSplashAfterDelay(it, refBgColor)
            } ?: run {
                checkGdpr()
            }
        } else {
            val splashUrl = K4EApi.ServiceFactory.hostUrl("https://secure.organizer.example/signup/ext/mobile?e=1287&file=splash")
            with(Glide.with(applicationContext).asBitmap().load(splashUrl)) {
                val bitmapTarget = object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        BitmapLoader.saveBitmap(WeakReference(this@SplashActivity), resource, "file-second-splash")
                        openSecondSplashAfterDelay(resource, refBgColor)
                        // DATE is stored only after a successful download, so after a failed
                        // download the dates still differ and the next launch tries again.
                        pref.put(PreferenceStore.StringField.DATE, curDate)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // A failed download falls back to the image cached by an earlier
                        // successful load; with none, the second splash is skipped.
                        BitmapLoader.loadBitmap(WeakReference(this@SplashActivity), "file-second-splash")?.also {
                            openSecondSplashAfterDelay(it, refBgColor)
                        } ?: checkGdpr()
                    }

                    // A cleared load also falls through to the GDPR check, so the screen still
                    // moves on.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        checkGdpr()
                    }
                }
                into(bitmapTarget)
            }
        }
    }

    private fun openMainAfterDelay() {
        // 3 * 1000 gives a 3000 ms pause before the main screen opens.
        DeviceUtils.runDelayed(3 * 1000) {
            Navigator.openMain(this@SplashActivity)
            finish()
        }
    }

    private fun openSecondSplashAfterDelay(secondBitmap: Bitmap, bgColor: String?) {
        DeviceUtils.runDelayed(3 * 1000) {
            // The bitmap and the raw colour string are handed on unchanged, so the second splash
            // can use the same background.
            Navigator.showSecondSplash(this@SplashActivity, secondBitmap, bgColor)
            finish()
        }
    }
}
