/*
 * Adds user-level steps to AppTest. home() stores consent, signs in, launches MainActivity and
 * then runs sync(); openTile and openProgramme tap a home tile and take the screen it starts.
 * sync() stands in for the job scheduler: it calls each sync service's onHandleWork directly, main
 * sync first and my visits second. Between and after them it waits on the local broadcasts those
 * services send. find, openProgramme and sync all wait through await, each turning its value into
 * null with takeIf or firstOrNull until the wanted state is reached.
 */
package com.drareren.startechup.jfe2021.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.AppTest
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.services.sync.MainSyncService
import com.drareren.startechup.jfe2021.services.sync.MyVisitsSyncService
import com.drareren.startechup.jfe2021.services.sync.SyncType
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** What the programme, details, abstracts and my-visits tests do as the user: open a tile, read and tap what is shown. */
abstract class ProgrammeScreens : AppTest() {

    /** Taps [view] where the user would: on the first clickable view that holds it. */
    protected fun tap(view: View) {
        // Climbs parent by parent until it meets a clickable view, so tapping a row's label clicks
        // the row itself.
        var target = view
        while (!target.isClickable) target = target.parent as View
        target.performClick()
    }

    /** The shown text [text] of [screen], inside a list (a row) when [inList]. */
    protected fun find(screen: Activity, text: String, inList: Boolean = false): TextView = await {
        // Searches every view under the window's decor view for a shown TextView with exactly this
        // text; with inList, a RecyclerView must also be among its ancestors, so the same text
        // outside a list is passed over.
        views(screen.window.decorView).filterIsInstance<TextView>().firstOrNull { view ->
            view.isShown && view.text.toString() == text && (!inList || generateSequence(view.parent) { it.parent }.any { it is RecyclerView })
        }
    }

    /**
     * Home, as a signed-in user who accepted the privacy policy sees it, once the sync jobs it starts
     * have run.
     */
    protected fun home(): MainActivity {
        // Consent under the gdpr key and the signed-in user are both in place before MainActivity
        // is created.
        prefs.markAccepted("gdpr")
        signIn()
        return launch(MainActivity::class.java).also { sync() }
    }

    /**
     * Runs the sync jobs that home starts, as the system's job scheduler would (Robolectric's keeps
     * them): the main sync, then the my-visits sync, each until it has told the screens.
     */
    protected fun sync() {
        // Actions heard so far; as a set, one type broadcast twice counts once.
        val told = mutableSetOf<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                told.add(intent.action!!)
            }
        }
        // One receiver is registered for every SyncType key, so it hears whichever type either
        // service sends.
        SyncType.values().forEach { LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(it.key)) }
        // onHandleWork runs here on the test thread rather than through a scheduler.
        Robolectric.buildService(MainSyncService::class.java).create().get().onHandleWork(Intent())
        // My visits is only run once sessions, faculties, interventions and abstracts have all
        // been broadcast.
        await { told.takeIf { it.containsAll(listOf(SyncType.SESSIONS, SyncType.FACULTIES, SyncType.INTERVENTIONS, SyncType.ABSTRACTS).map { type -> type.key }) } }
        Robolectric.buildService(MyVisitsSyncService::class.java).create().get().onHandleWork(Intent())
        await { told.takeIf { SyncType.MY_VISITS.key in it } }
        // Unregistering keeps this call's receiver from also hearing a later sync.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }

    /** The screen that the home tile [title] opens. */
    protected fun openTile(title: String): Activity {
        // Each call starts from a new home, then takes whatever screen the tap started.
        val home = home()
        tap(find(home, title))
        return nextScreen(home)
    }

    /** The programme from its home tile, once it has shown its six sessions and its loads are over. */
    protected fun openProgramme(): ProgramActivity {
        val home = home()
        // The first stored session right after sync, kept so the wait below can compare by
        // identity.
        val synced = Realm.getDefaultInstance().where(Session::class.java).findFirst()
        tap(find(home, "Programme"))
        val programme = nextScreen(home) as ProgramActivity
        // the programme loads the sessions again: its load is over once they are new objects
        await { programme.findViewById<ViewPager>(R.id.viewPagerPrograms)!!.adapter?.count?.takeIf {
            it == 6 && Realm.getDefaultInstance().where(Session::class.java).findFirst() !== synced } }
        // Once six pages and new session objects are seen, settle lets the remaining queued work
        // run before the test acts.
        settle()
        return programme
    }

    /** Picks [index] in the list dialog shown last. */
    protected fun pick(index: Int) =
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())

    /** Presses OK on the dialog shown last. */
    protected fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Every page title of pager in page order; with no adapter the list is empty.
     */
    protected fun pageTitles(pager: ViewPager): List<String> =
            (0 until (pager.adapter?.count ?: 0)).map { pager.adapter!!.getPageTitle(it).toString() }
}
