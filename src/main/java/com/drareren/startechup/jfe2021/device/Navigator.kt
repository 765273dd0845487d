/*
 * Builds and launches intents for the app's screens, mostly through one private helper that sets
 * single-top and clear-top flags, runs a caller lambda that adds extras or overwrites flags, and
 * then starts the activity. Each public function only picks the target class and the string keys
 * for its extras, such as key-title, key-url or key-session, and the receiving activity must read
 * the same keys. The two web entries first fetch the Firebase messaging token asynchronously and
 * navigate only when it arrives. The stored-login entry reads preferences and the configured login
 * requirement to pick the next screen after a fixed delay. No state is kept between calls.
 */
package com.drareren.startechup.jfe2021.device

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.AbstractActivity
import com.drareren.startechup.jfe2021.activities.CameraActivity
import com.drareren.startechup.jfe2021.activities.DocumentActivity
import com.drareren.startechup.jfe2021.activities.DocumentListActivity
import com.drareren.startechup.jfe2021.activities.ExhibitorActivity
import com.drareren.startechup.jfe2021.activities.FacultyActivity
import com.drareren.startechup.jfe2021.activities.FloorPlanActivity
import com.drareren.startechup.jfe2021.activities.GDPRActivity
import com.drareren.startechup.jfe2021.activities.ItemClickHandler
import com.drareren.startechup.jfe2021.activities.LoginActivity
import com.drareren.startechup.jfe2021.activities.MainActivity
import com.drareren.startechup.jfe2021.activities.MessagesActivity
import com.drareren.startechup.jfe2021.activities.MyVisitsActivity
import com.drareren.startechup.jfe2021.activities.NetworkingActivity
import com.drareren.startechup.jfe2021.activities.ProgramActivity
import com.drareren.startechup.jfe2021.activities.QRReaderActivity
import com.drareren.startechup.jfe2021.activities.SearchResultsActivity
import com.drareren.startechup.jfe2021.activities.WebViewerActivity
import com.drareren.startechup.jfe2021.activities.details.AbstractDetailsActivity
import com.drareren.startechup.jfe2021.activities.details.ExhibitorDetailsActivity
import com.drareren.startechup.jfe2021.activities.details.FacultyDetailsActivity
import com.drareren.startechup.jfe2021.activities.details.ProgramDetailsActivity
import com.drareren.startechup.jfe2021.activities.splash.ThirdSplashActivity
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.repository.local.model.ContentItem
import com.drareren.startechup.jfe2021.repository.local.model.DocumentItem
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Session
import java.lang.ref.WeakReference
import java.net.URLEncoder

object Navigator {

    /**
     * Puts the title under key-title only when it is non-null, then runs the caller's lambda on
     * the same intent, so a callback that writes key-title again overrides the title.
     */
    private fun launchWithTitleAndCallback(context: Context, cls: Class<*>, title: String?, callback: ((intent: Intent) -> Unit)?) {
        startActivityWithFlags(context, cls)
        {
            title?.let { t -> it.putExtra("key-title", t) }
            callback?.invoke(it)
        }
    }

    /**
     * Because the callback runs after the flags are set, a callback that assigns intent.flags
     * replaces both flags rather than adding to them.
     */
    private fun startActivityWithFlags(context: Context, cls: Class<*>, callback: ((intent: Intent) -> Unit)? = null) {
        val intent = Intent(context, cls)
        // With clear-top and single-top, launching an activity that is already on the back stack
        // removes the activities above it and delivers the intent to that instance instead of
        // creating a new one.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP

        callback?.invoke(intent)
        context.startActivity(intent)
    }

    /**
     * Save the splash bitmap, if one is given, then open ThirdSplashActivity, which shows the
     * stored one.
     */
    fun showSecondSplash(context: Context, bitmap: Bitmap? = null, bgColor: String? = null) {
        // A null bitmap skips the save, so the splash screen shows whatever was last stored under
        // file-second-splash.
        bitmap?.let { BitmapLoader.saveBitmap(WeakReference(context), it, "file-second-splash") }
        startActivityWithFlags(context, ThirdSplashActivity::class.java) {
            // A null bgColor is still put, so the extra is present with a null value.
            it.putExtra("key-bitmap-background", bgColor)
        }
    }


    /**
     * Open CameraActivity.
     */
    fun openCamera(context: Context, title: String) =
        startActivityWithFlags(context, CameraActivity::class.java) {
            it.putExtra("key-title", title)
        }


    /**
     * Open WebViewerActivity with the device token appended to [link]. Does nothing if [link] is null.
     * If [title] is not null, it is also sent as the page parameter together with [token].
     *
     * If [title] is not passed in, will default to the string resource interact.
     */
    fun openWebViewer(context: Context, title: String?, link: String?, token: String?) {
        // Nothing after this point runs for a null link, and no navigation happens.
        link?.let {
            // The launch happens inside the completion listener, so it comes later and only if the
            // token request succeeds; on failure the call silently does nothing.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { tokenTask ->
                if (!tokenTask.isSuccessful) return@addOnCompleteListener
                val newLink = title?.let { page ->
                    "$it&mobilehash=${token ?: ""}&page=${URLEncoder.encode(page, "utf-8")}&device=android&deviceID=${tokenTask.result}"
                } ?: run {
                    // Otherwise just add device info and use as is.
                    "$it&device=android&deviceID=${tokenTask.result}"
                }

                // When title is null, the URL gets only the device parameters, so token is dropped
                // and the toolbar falls back to the interact string.
                val customTitle = title ?: context.getString(R.string.interact)
                launchWithTitleAndCallback(context, WebViewerActivity::class.java, customTitle) {
                    it.putExtra("key-url", newLink)
                }
            }
        }
    }


    /**
     * Open AbstractActivity.
     */
    fun openAbstract(context: Context, title: String) =
        startActivityWithFlags(context, AbstractActivity::class.java) {
            it.putExtra("key-title", title)
        }


    /**
     * Open Abstract Entry's Details.
     */
    fun openAbstractDetails(context: Context, abstract: AbstractEntry) =
        launchWithTitleAndCallback(context, AbstractDetailsActivity::class.java, null) {
            it.putExtra("key-abstractId", abstract)
            // Assigning flags here leaves only the new-task flag, so this screen opens without the
            // clear-top and single-top behaviour of the helper.
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }


    /**
     * Checks the stored sign hash. After a delay, opens MainActivity if it is present;
     * otherwise opens LoginActivity or MainActivity depending on the required login level.
     */
    fun openWithStoredLogin(context: Context, onOpen: () -> Unit) {
        // The application context is used for the preference store, while the later launches still
        // use the passed context.
        val store = PreferenceStore.get(context.applicationContext)
        val sign = store.getString(PreferenceStore.HashField.SIGNHASH)
        // A non-empty sign hash goes straight to the main screen, whatever the login requirement
        // is.
        if (!sign.isNullOrEmpty()) {
            // Both branches wait 3000 ms, and onOpen runs only after the chosen screen has been
            // started.
            DeviceUtils.runDelayed(3000) {
                openMain(context)
                onOpen()
            }
        } else {
            // The phone number is read now, before the delay, and its emptiness decides between
            // auto and normal login.
            val phoneNumber = DeviceUtils.getPhoneNumber(context)
            DeviceUtils.runDelayed(3000) {
                // REQUIRED opens login (auto if a phone number exists, else normal); OPTIONAL
                // opens auto login with a phone number and the main screen without one; NONE
                // always opens the main screen.
                when (AppConfig.loginRequirement) {
                    RequirementLevel.REQUIRED -> {
                        val loginType = if (!phoneNumber.isNullOrEmpty()) LoginType.AUTO_LOGIN else LoginType.NORMAL
                        openLogin(context, loginType)
                    }
                    RequirementLevel.OPTIONAL -> {
                        if (!phoneNumber.isNullOrEmpty()) openLogin(context, LoginType.AUTO_LOGIN)
                        else openMain(context)
                    }
                    RequirementLevel.NONE -> openMain(context)
                }
                onOpen()
            }
        }
    }


    /**
     * Open the page of a home tile, by its page type.
     */
    fun openContentItem(activity: MainActivity, item: ContentItem) = ItemClickHandler(activity).invoke(item)


    /**
     * Open DocumentListActivity.
     */
    fun openDocumentList(context: Context, title: String?) =
        launchWithTitleAndCallback(context, DocumentListActivity::class.java, title) {}


    /**
     * Open DocumentActivity.
     */
    fun openDocument(context: Context, title: String, document: DocumentItem) =
        launchWithTitleAndCallback(context, DocumentActivity::class.java, title) {
            // The document object travels as an intent extra, so DocumentActivity reads it back
            // under key-doc.
            it.putExtra("key-doc", document)
        }


    /**
     * Open ExhibitorActivity.
     */
    fun openExhibitor(context: Context, title: String) =
        startActivityWithFlags(context, ExhibitorActivity::class.java) {
            it.putExtra("key-title", title)
        }


    /**
     * Open ExhibitorDetailsActivity.
     */
    fun openExhibitorDetails(context: Context, exhibitor: Exhibitor) =
        startActivityWithFlags(context, ExhibitorDetailsActivity::class.java) {
            it.putExtra("key-exhibitor", exhibitor)
            // As with the other details screens, this replaces the helper's flags with new-task
            // alone.
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }


    /**
     * Open [url] in an external browser, with the device token, [token] and [title] appended.
     */
    fun openUrlWithDeviceToken(context: Context, url: String, title: String? = null, token: String? = null) {
        // Unlike openWebViewer, this always appends mobilehash and page; a null title gives an
        // empty page value and a null token an empty mobilehash.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { tokenTask ->
            if (!tokenTask.isSuccessful) return@addOnCompleteListener
            val newLink =
                "$url&mobilehash=${token ?: ""}&page=${URLEncoder.encode(title ?: "", "utf-8")}&device=android&deviceID=${tokenTask.result}"
            // Launches a plain ACTION_VIEW intent directly, without the helper's flags, so the
            // system picks the handling app.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(newLink)))
        }
    }


    /**
     * Open FacultyActivity, using passed in title for toolbar.
     */
    fun openFaculty(context: Context, title: String) =
        startActivityWithFlags(context, FacultyActivity::class.java) {
            it.putExtra("key-title", title)
        }


    /**
     * Open FacultyDetailsActivity.
     */
    fun openFacultyDetails(context: Context, faculty: Faculty) =
        startActivityWithFlags(context, FacultyDetailsActivity::class.java) {
            it.putExtra("key-faculty", faculty)
            // Same flag replacement as the exhibitor and abstract details screens.
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }


    /**
     * Open FloorPlanActivity. Parameters [locationX] and [locationY] are mapped into the keys
     * "key-location-x" and "key-location-y".
     */
    fun openFloorPlan(context: Context, locationX: String?, locationY: String?, title: String?) =
        launchWithTitleAndCallback(context, FloorPlanActivity::class.java, title) {
            // Either coordinate may be null and is then stored as a null extra under its key.
            it.putExtra("key-location-x", locationX)
            it.putExtra("key-location-y", locationY)
        }


    /**
     * Open GDPRActivity.
     */
    fun openGdpr(context: Context, onOpen: () -> Unit) {
        startActivityWithFlags(context, GDPRActivity::class.java)
        // onOpen runs right after startActivity returns, without the delay used in
        // openWithStoredLogin.
        onOpen()
    }


    /**
     * Open MainActivity.
     */
    fun openMain(context: Context) =
        startActivityWithFlags(context, MainActivity::class.java)


    /**
     * Open LoginActivity.
     */
    fun openLogin(context: Context, forType: LoginType = LoginType.NORMAL) =
        startActivityWithFlags(context, LoginActivity::class.java) {
            // LoginType is an enum and is sent as a Serializable extra, so the login screen reads
            // it back under key-login-type.
            it.putExtra("key-login-type", forType)
        }


    /**
     * Open MessagesActivity.
     */
    fun openMessages(context: Context) =
        startActivityWithFlags(context, MessagesActivity::class.java)


    /**
     * Open MyVisitsActivity.
     */
    fun openMyVisits(context: Context, title: String) =
        startActivityWithFlags(context, MyVisitsActivity::class.java) {
            it.putExtra("key-title", title)
        }


    /**
     * Open NetworkingActivity.
     */
    fun openNetworking(context: Context, title: String) =
        startActivityWithFlags(context, NetworkingActivity::class.java) {
            it.putExtra("key-title", title)
        }


    /**
     * Open ProgramActivity.
     */
    fun openProgram(context: Context, title: String) =
        startActivityWithFlags(context, ProgramActivity::class.java) {
            it.putExtra("key-title", title)
        }


    /**
     * Open ProgramDetailsActivity.
     */
    fun openProgramDetails(context: Context, session: Session) =
        startActivityWithFlags(context, ProgramDetailsActivity::class.java) {
            // No flag override here, so this details screen keeps clear-top and single-top, unlike
            // the faculty and exhibitor details screens.
            it.putExtra("key-session", session)
        }


    /**
     * Open QRReaderActivity.
     */
    fun openQrReader(context: Context) =
        startActivityWithFlags(context, QRReaderActivity::class.java)


    /**
     * Open SearchResultsActivity with the given keyword.
     */
    fun openSearchResults(context: Context, keyword: String) =
        startActivityWithFlags(context, SearchResultsActivity::class.java) {
            // The keyword is passed as given; no trimming or empty check happens before launch.
            it.putExtra("key-keyword", keyword)
        }
}
