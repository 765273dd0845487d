/*
 * Helpers shared by the screen tests. texts, withText and views walk a view tree depth-first in
 * child order, so results follow layout order, and the first two skip TextViews that are not
 * shown. Activity.tap finds a view by its shown text and clicks it or, when it has no click
 * listener, its parent. home() clears JobIntentService's cached enqueuers before launching, so the
 * sync jobs the launch enqueues land in this test's JobScheduler, where runEnqueuedSyncs reads and
 * runs them.
 */
package com.drareren.startechup.jfe2021.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drareren.startechup.jfe2021.AppTest
import com.drareren.startechup.jfe2021.services.sync.BaseSyncService
import org.robolectric.Shadows.shadowOf

/** The texts a screen shows, in the order of its views. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The shown view of [root] whose text is [text]. */
fun withText(root: View, text: String): View? = when {
    // Only a shown TextView with exactly equal text matches; a hidden one with the same text is
    // passed over.
    root is TextView && root.isShown && root.text.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { withText(root.getChildAt(it), text) }
    else -> null
}

/** The texts shown on [screen], in the order of its views. */
fun texts(screen: Activity) = texts(screen.window.decorView)

/** [view] and all the views in it. */
fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** Taps what shows [text] on this screen, or the tile it is the label of. */
fun Activity.tap(text: String) {
    // Throws if no shown view has this text; a label without its own listener passes the click to
    // its parent, such as a tile holding the text.
    val view = withText(window.decorView, text)!!
    (if (view.hasOnClickListeners()) view else view.parent as View).performClick()
}

/** A phone whose SIM gives the first attendee's number, readable by the app. */
fun phoneWithSim(app: Context) {
    // The cast requires the application context; the permission lets the app read the line number
    // set next.
    shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setLine1Number("+33639980142")
}

/**
 * Throws when the screen has no view with this id rather than returning null.
 */
fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

/** Tests that start on the home screen, the privacy policy accepted. */
abstract class HomeScreenTest : AppTest() {

    protected fun home(): MainActivity {
        forgetJobEnqueuers()
        prefs.markAccepted("gdpr")
        val home = launch(MainActivity::class.java)
        // Returns only once the home screen shows its website entry, so callers get a loaded
        // screen.
        await { texts(home).takeIf { "Congress website" in it } }
        return home
    }
}

/**
 * JobIntentService keeps the first app's JobScheduler for each service across tests; forgetting it
 * lets this test's app enqueue its sync jobs where [runEnqueuedSyncs] finds them.
 */
fun forgetJobEnqueuers() =
        (androidx.core.app.JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Runs the sync jobs the app has enqueued (JobScheduler runs none under Robolectric), as the system would. */
fun runEnqueuedSyncs(app: Context) {
    app.getSystemService(android.app.job.JobScheduler::class.java)!!.allPendingJobs.forEach { job ->
        val service = Class.forName(job.service.className).asSubclass(BaseSyncService::class.java)
        // The work runs at once on the test thread, with an empty Intent.
        org.robolectric.Robolectric.buildService(service).create().get().onHandleWork(android.content.Intent())
    }
}
