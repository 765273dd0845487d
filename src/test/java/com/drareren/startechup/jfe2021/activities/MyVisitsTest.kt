/*
 * Checks the my-visits screen, reached from the programme's bottom bar. Its four tabs list the
 * sessions, faculty, exhibitors and abstracts marked as favourites, open their details, and follow
 * changes made elsewhere. marked() reads the favourite flags straight from Realm, so the last test
 * can compare what the my-visits sync service leaves stored with and without a sign hash.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.details.ExhibitorDetailsActivity
import com.drareren.startechup.jfe2021.activities.details.FacultyDetailsActivity
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.services.sync.MyVisitsSyncService
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MyVisitsTest : ProgrammeScreens() {

    /**
     * A getter, so every use asks Realm for the default instance again rather than keeping one.
     */
    private val realm get() = Realm.getDefaultInstance()

    /**
     * Sessions are listed by id, faculty by num and exhibitors by id as text, each sorted so the
     * comparison does not depend on query order.
     */
    private fun marked() = listOf(
            realm.where(Session::class.java).equalTo("favorite", true).findAll().map { it.id },
            realm.where(Faculty::class.java).equalTo("favorite", true).findAll().map { it.num },
            realm.where(Exhibitor::class.java).equalTo("favorite", true).findAll().map { it.id.toString() }).map { it.sorted() }

    /** Turns to the my-visits page [index] and waits until it lists [shown] and none of [gone]. */
    private fun page(pager: ViewPager, index: Int, shown: List<String>, gone: List<String> = emptyList()) {
        pager.currentItem = index
        // The block gives null until the pager's visible texts hold every shown entry and none of
        // the gone ones, so it also waits out a list that still shows a removed row.
        await { texts(pager).takeIf { it.containsAll(shown) && it.none { text -> text in gone } } }
    }

    @Test
    fun myVisitsListWhatTheUserMarkedInFourTabsAndFollowChanges() {
        // from the programme (whose sessions are loaded again) through the bottom bar
        val programme = openProgramme()
        tap(find(programme, "Agenda"))
        val visits = nextScreen(programme) as MyVisitsActivity
        val pager = visits.findViewById<ViewPager>(R.id.viewPagerMyVisits)!!
        assertEquals(listOf("Programme", "Intervenants", "Partenaires", "Résumés"), pageTitles(pager))
        page(pager, 1, listOf("Olivetti, Marc"))
        tap(find(visits, "Olivetti, Marc", inList = true))
        // Tapping a faculty or exhibitor row starts its details activity, which is checked by
        // class name without launching it.
        assertEquals(FacultyDetailsActivity::class.java.name, shadowOf(visits).nextStartedActivity.component!!.className)
        page(pager, 2, listOf("Medivue Optics"))
        tap(find(visits, "Medivue Optics", inList = true))
        assertEquals(ExhibitorDetailsActivity::class.java.name, shadowOf(visits).nextStartedActivity.component!!.className)
        page(pager, 0, listOf("Hands-on workshop: haemostasis", "Free communications"))
        // the user takes a session out of their visits in its details: the list follows
        tap(find(visits, "Free communications", inList = true))
        val details = nextScreen(visits)
        // The details screen's my-visits button unmarks the session, and page 0 must drop that
        // session while keeping the other.
        tap(details.findViewById<View>(R.id.buttonMyVisits)!!)
        page(pager, 0, listOf("Hands-on workshop: haemostasis"), gone = listOf("Free communications"))
        // an abstract marked as its details screen marks it
        repo.updateAbstractEntry(302, true, null, null, null) {}
        // Only the outcome is checked: the fourth page must come to list OC-02.
        page(pager, 3, listOf("OC-02"))
    }

    @Test
    fun eachRowShowsTheColourOfItsOwnSession() {
        // the organisers give the free communications no colour of their own
        val data = eventData
        // Session 104's Color is blanked in the event data before the programme loads.
        data["sessions"].asJsonObject["Sessions"].asJsonArray.map { it.asJsonObject }.first { it["Id"].asString == "104" }.addProperty("Color", "")
        val programme = openProgramme()
        tap(find(programme, "Agenda"))
        val visits = nextScreen(programme) as MyVisitsActivity
        val pager = visits.findViewById<ViewPager>(R.id.viewPagerMyVisits)!!
        page(pager, 0, listOf("Hands-on workshop: haemostasis", "Free communications"))
        // Walks up from the title's view through its parents to the one whose parent is the
        // RecyclerView, which is the row, and reads the text colour of that row's description.
        fun descriptionColour(title: String) = generateSequence(find(visits, title, inList = true) as View) { it.parent as? View }
                .first { it.parent is RecyclerView }.findViewById<TextView>(R.id.textViewDescription)!!.currentTextColor
        assertEquals(Color.parseColor("#F2A541"), descriptionColour("Hands-on workshop: haemostasis"))
        // The uncoloured session's colour is kept so it can be compared once the workshop leaves
        // and the rows are rebound.
        val plain = descriptionColour("Free communications")
        // the workshop leaves the visits: its row now shows the free communications, in their own colour
        tap(find(visits, "Hands-on workshop: haemostasis", inList = true))
        tap(nextScreen(visits).findViewById<View>(R.id.buttonMyVisits)!!)
        page(pager, 0, listOf("Free communications"), gone = listOf("Hands-on workshop: haemostasis"))
        assertEquals(plain, descriptionColour("Free communications"))
    }

    @Test
    fun theMyVisitsSyncMarksWhatTheServerListsWithItsNotesAndUnmarksTheRestOnlyForASignedInUser() {
        home()
        // After home(), the flags match the server's lists: sessions 103 and 104, faculty 12 and
        // exhibitor 1, along with the notes asserted below.
        assertEquals(listOf(listOf("103", "104"), listOf("12"), listOf("1")), marked())
        assertEquals("Ask about the resection margins", realm.where(Session::class.java).equalTo("id", "104").findFirst()!!.note)
        assertEquals("Demo of the new processor", realm.where(Exhibitor::class.java).equalTo("id", 1).findFirst()!!.note)
        fun markMore() = realm.executeTransaction {
            it.where(Session::class.java).equalTo("id", "105").findFirst()!!.favorite = true
            it.where(Faculty::class.java).equalTo("num", "11").findFirst()!!.favorite = true
        }
        markMore()
        // The service is built and onHandleWork is called directly. While signed in, it restores
        // the server's list, clearing the two extra flags.
        Robolectric.buildService(MyVisitsSyncService::class.java).create().get().onHandleWork(Intent())
        assertEquals(listOf(listOf("103", "104"), listOf("12"), listOf("1")), marked())
        // signed out, the server's list is not asked for and the flags stay
        prefs.put(PreferenceStore.HashField.SIGNHASH, "")
        markMore()
        Robolectric.buildService(MyVisitsSyncService::class.java).create().get().onHandleWork(Intent())
        assertEquals(listOf(listOf("103", "104", "105"), listOf("11", "12"), listOf("1")), marked())
    }
}
