package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.services.sync.MainSyncService
import com.drareren.startechup.jfe2021.activities.details.ProgramDetailsActivity
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.ui.widgets.CalendarView
import com.drareren.startechup.jfe2021.ui.widgets.SearchView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import eventserver.EventApiServer
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.util.UUID

class ProgrammeTest : ProgrammeScreens() {

    private val allTitles = listOf("Closing session and awards", "Colonoscopy quality indicators", "Free communications",
            "Hands-on workshop: haemostasis", "Nutrition after bariatric endoscopy", "Opening plenary")

    @After
    fun realClock() = DateTimeUtils.setCurrentMillisSystem()

    /** Picks the programme's mode in its toolbar menu: 0 list, 1 calendar, 2 now and later today. */
    private fun showMode(programme: ProgramActivity, mode: Int) {
        programme.listBinding.imageViewActionBarProgramAction.performClick()
        pick(mode)
    }

    @Test
    fun theProgrammeTileListsTheSessionsByTitleAndTheSearchBarAndItsChipsNarrowThem() {
        val programme = openProgramme()
        val pager = programme.findViewById<ViewPager>(R.id.viewPagerPrograms)!!
        assertEquals(allTitles, pageTitles(pager))
        assertEquals(Color.parseColor("#0B3D5C"), (programme.findViewById<View>(R.id.tabLayout)!!.background as ColorDrawable).color)
        val search = programme.findViewById<SearchView>(R.id.searchProgramsView)!!
        search.searchEditText.requestFocus()
        tap(find(programme, "Room", inList = true))
        tap(find(programme, "Salle Saône", inList = true))
        tap(programme.findViewById(R.id.submitButton)!!)
        assertEquals(listOf("Free communications", "Hands-on workshop: haemostasis"), pageTitles(pager))
        search.searchEditText.setText("quality")
        assertEquals(listOf("Colonoscopy quality indicators"), pageTitles(pager))
        tap(find(programme, "Colonoscopy quality indicators", inList = true))
        val details = nextScreen(programme) as ProgramDetailsActivity
        assertEquals("Colonoscopy quality indicators", details.findViewById<TextView>(R.id.textViewTitle)!!.text.toString())
    }

    @Test
    fun theSearchLooksInSummariesAndTagsTooAndChipsOfTwoKindsMustBothMatch() {
        val programme = openProgramme()
        val pager = programme.findViewById<ViewPager>(R.id.viewPagerPrograms)!!
        val search = programme.findViewById<SearchView>(R.id.searchProgramsView)!!
        search.searchEditText.requestFocus()
        tap(find(programme, "Category", inList = true))
        tap(find(programme, "Symposium", inList = true))
        tap(find(programme, "Tag", inList = true))
        tap(find(programme, "Nutrition", inList = true))
        tap(programme.findViewById(R.id.submitButton)!!)
        // with no text, the submit clears nothing: the chips' pages stay
        settle()
        assertEquals(listOf("Nutrition after bariatric endoscopy"), pageTitles(pager))
        search.searchEditText.setText("CME")
        assertEquals(listOf("Hands-on workshop: haemostasis", "Nutrition after bariatric endoscopy", "Opening plenary"), pageTitles(pager))
        search.searchEditText.setText("withdrawal")
        assertEquals(listOf("Colonoscopy quality indicators"), pageTitles(pager))
    }

    /** The organisers change the sessions on the server; the main sync then runs as the system runs it. */
    private fun organisersChangeSessions(change: (JsonArray) -> Unit) {
        synchronized(server) {
            val data = EventApiServer::class.java.getDeclaredField("data").apply { isAccessible = true }.get(server) as JsonObject
            change(data["sessions"].asJsonObject["Sessions"].asJsonArray)
            data["versions"].asJsonObject.addProperty("Sessions", UUID.randomUUID().toString())
        }
        Robolectric.buildService(MainSyncService::class.java).create().get().onHandleWork(Intent())
    }

    private fun JsonArray.session(id: String) = map { it.asJsonObject }.first { it["Id"].asString == id }

    @Test
    fun aSessionsSyncShowsInTheOpenListAndInNowAndLater() {
        DateTimeUtils.setCurrentMillisFixed(DateTime(2021, 6, 17, 11, 30).millis)
        val programme = openProgramme()
        val pager = programme.findViewById<ViewPager>(R.id.viewPagerPrograms)!!
        organisersChangeSessions { sessions ->
            sessions.session("102").addProperty("Title", "Quality indicators in colonoscopy")
            sessions.add(sessions.session("106").deepCopy().apply { addProperty("Id", "107"); addProperty("Title", "Farewell") })
        }
        val titles = allTitles - "Colonoscopy quality indicators" + "Farewell" + "Quality indicators in colonoscopy"
        await { pageTitles(pager).takeIf { it == titles.sorted() } }

        showMode(programme, 2)
        val now = await { programme.findViewById<View>(R.id.recyclerViewCurrentEvents)?.takeIf { it.isShown } }
        await { texts(now).takeIf { "Quality indicators in colonoscopy" in it } }
        organisersChangeSessions { it.session("102").addProperty("Title", "Colonoscopy quality, revisited") }
        await { texts(now).takeIf { "Colonoscopy quality, revisited" in it } }
    }

    @Test
    fun theCalendarShowsADayPerPageWithTheRoomsAsColumnsAndATapOpensTheSession() {
        val programme = openProgramme()
        showMode(programme, 1)
        val pager = await { programme.findViewById<ViewPager>(R.id.viewPagerCalendar)?.takeIf { it.adapter?.count == 2 } }
        assertEquals(listOf("17 Jun", "18 Jun"), pageTitles(pager))
        val grid = await { views(pager).filterIsInstance<CalendarView>().firstOrNull { it.events.any { e -> (e.data as Session).date == "2021-06-17" } } }
        assertEquals(listOf("Opening plenary", "Colonoscopy quality indicators", "Hands-on workshop: haemostasis"), grid.events.map { it.title })
        assertEquals(listOf("Auditorium Rhône", "Salle Saône"), grid.headers)
        grid.draw(Canvas(Bitmap.createBitmap(grid.width, grid.height, Bitmap.Config.ARGB_8888)))
        val bounds = grid.laidOutEvents.first { it.event.title == "Colonoscopy quality indicators" }.bounds!!
        val time = SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0))
        val details = nextScreen(programme) as ProgramDetailsActivity
        assertEquals("Colonoscopy quality indicators", details.findViewById<TextView>(R.id.textViewTitle)!!.text.toString())
    }

    @Test
    fun nowAndLaterTodayShowTheRunningAndTheComingSessionsOfTheDayOrTheirHints() {
        DateTimeUtils.setCurrentMillisFixed(DateTime(2021, 6, 17, 11, 30).millis)
        val programme = openProgramme()
        showMode(programme, 2)
        val now = await { programme.findViewById<View>(R.id.recyclerViewCurrentEvents)?.takeIf { it.isShown } }
        assertEquals(listOf("Colonoscopy quality indicators"), texts(now).filter { it in allTitles })
        assertEquals(listOf("Hands-on workshop: haemostasis"),
                texts(programme.findViewById<View>(R.id.recyclerViewUpcomingEvents)!!).filter { it in allTitles })
        // In the afternoon's workshop nothing more is to come that day, though the next day has sessions.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2021, 6, 17, 15, 0).millis)
        showMode(programme, 2)
        await { texts(programme.findViewById(R.id.recyclerViewCurrentEvents)!!).takeIf { "Hands-on workshop: haemostasis" in it } }
        assertFalse(programme.findViewById<View>(R.id.recyclerViewUpcomingEvents)!!.isShown)
        assertEquals("No more sessions today.", programme.findViewById<TextView>(R.id.textViewUpcomingEventsErrorHint)!!.text.toString())
        assertTrue(programme.findViewById<View>(R.id.textViewUpcomingEventsErrorHint)!!.isShown)
    }
}
