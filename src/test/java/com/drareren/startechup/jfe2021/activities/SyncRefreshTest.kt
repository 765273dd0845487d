/*
 * Checks which screens rebuild themselves when a sync broadcast arrives, and which ones ignore
 * broadcasts about other data. Each test waits for the screen's first content, then sends syncs
 * through the local helper. The helper commits the Realm change before the broadcast goes out, so
 * a screen that reloads on the broadcast reads the new data. Sending a key that does not match
 * what a screen lists shows that the screen is left alone.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.details.FacultyDetailsActivity
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.services.sync.SyncType
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SyncRefreshTest : HomeScreenTest() {

    /** What a sync does: it writes the store, then broadcasts the key of what it wrote. */
    private fun sync(type: SyncType, write: (Realm) -> Unit) {
        Realm.getDefaultInstance().executeTransaction(write)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(type.key))
    }

    @Test
    fun aResumedListIsBuiltAgainWhenASyncOfWhatItListsArrives() {
        val home = home()
        home.tap("Exhibitors")
        val exhibitors = nextScreen(home) as ExhibitorActivity
        val list = exhibitors.find<RecyclerView>(R.id.recyclerViewExhibitor)
        await { texts(list).takeIf { "Clipsure" in it } }

        // Renames an exhibitor but announces a speakers sync. The exhibitor list must not rebuild,
        // so once the main looper settles its row still has the old name.
        sync(SyncType.FACULTIES) { it.where(Exhibitor::class.java).equalTo("id", 2).findFirst()!!.firm = "Clipsure Medical" }
        settle()
        assertTrue("Clipsure" in texts(list))
        // This exhibitors sync writes nothing. The rename made earlier appears only because this
        // key makes the list reload from the store.
        sync(SyncType.EXHIBITORS) {}
        await { texts(list).takeIf { "Clipsure Medical" in it } }
    }

    @Test
    fun aSyncBuildsAScreenAgainFromTheLastIntentItWasGiven() {
        val home = home()
        // Downloads the speakers so the name searches below can find them.
        repo.fetchFaculty(false) {}
        val faculty = { name: String -> await { repo.searchFacultyNames(name).firstOrNull() } }
        Navigator.openFacultyDetails(home, faculty("Olivetti"))
        val details = Robolectric.buildActivity(FacultyDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        // another speaker's page, opened while this one is on top, comes to this screen
        Navigator.openFacultyDetails(details.get(), faculty("Solberg"))
        // Hands the started intent to the same controller as a new intent. The screen now holds
        // both the intent it was created with and this later one.
        details.newIntent(shadowOf(details.get()).nextStartedActivity)
        val title = details.get().find<TextView>(R.id.textViewTitle)
        assertEquals("Solberg, Ingrid", title.text.toString())

        // After the rebuild the title must still name the second speaker, which shows the screen
        // is rebuilt from its latest intent and not from its first one.
        sync(SyncType.FACULTIES) {}
        settle()
        assertEquals("Solberg, Ingrid", title.text.toString())
    }

    @Test
    fun theSearchResultTabsAreBuiltAgainOnASessionsSync() {
        val home = home()
        // Runs the queued syncs so the sessions are stored; the await then holds until the search
        // returns three of them.
        runEnqueuedSyncs(app)
        await { repo.searchSessions("ion").takeIf { it.size == 3 } }
        home.find<EditText>(R.id.searchEditText).apply { setText("ion") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = nextScreen(home) as SearchResultsActivity
        val pager = results.find<ViewPager>(R.id.viewPagerSearchResults)
        // Page 0 is the programme tab; its title puts the result count on a second line.
        await { pager.adapter!!.getPageTitle(0).toString().takeIf { it == "Programme\n(3)" } }

        // Adds a fourth session whose title contains the search text; after the sessions broadcast
        // the tabs must rebuild and count it.
        sync(SyncType.SESSIONS) { it.insertOrUpdate(Session().apply { id = "107"; title = "Discussion and questions"; date = "2021-06-18"; start = "17:00" }) }
        await { pager.adapter!!.getPageTitle(0).toString().takeIf { it == "Programme\n(4)" } }
        // Only the sessions tab changes; the fourth tab keeps its count of two.
        assertEquals("Résumés\n(2)", pager.adapter!!.getPageTitle(3).toString())
    }
}
