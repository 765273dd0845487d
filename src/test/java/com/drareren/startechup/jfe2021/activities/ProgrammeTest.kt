/*
 * Tests the programme screen reached from home in its three modes. In list mode each session title
 * is a pager page, and search text and filter chips narrow the pages. In calendar mode each day is
 * a page of CalendarView grids that pinch-zoom and open a session on a tap. Now-and-later mode
 * splits one day's sessions by a clock fixed through DateTimeUtils. organisersChangeSessions edits
 * the server's session data, gives Sessions a new version and runs the main sync directly, so
 * tests can watch an open screen pick up the change. realClock restores the system clock after
 * every test so a fixed time never leaks into the next.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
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

    /**
     * The six synced titles in alphabetical order, the order the list's pages are expected in.
     */
    private val allTitles = listOf("Closing session and awards", "Colonoscopy quality indicators", "Free communications",
            "Hands-on workshop: haemostasis", "Nutrition after bariatric endoscopy", "Opening plenary")

    @After
    fun realClock() = DateTimeUtils.setCurrentMillisSystem()

    /** Picks the programme's mode in its toolbar menu: 0 list, 1 calendar, 2 now and later today. */
    private fun showMode(programme: ProgramActivity, mode: Int) {
        // The toolbar action opens a list dialog; pick then taps the mode at its index.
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
        // A kind row (Room) and then a value row (Salle Saône) make a chip; submit applies it,
        // leaving the two sessions held in that room.
        tap(find(programme, "Room", inList = true))
        tap(find(programme, "Salle Saône", inList = true))
        tap(programme.findViewById(R.id.submitButton)!!)
        assertEquals(listOf("Free communications", "Hands-on workshop: haemostasis"), pageTitles(pager))
        // The typed text yields a session outside the room chip's two, so here the text search is
        // not limited by the chip.
        search.searchEditText.setText("quality")
        assertEquals(listOf("Colonoscopy quality indicators"), pageTitles(pager))
        // Tapping the one remaining row opens details with the same title.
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
        // Category Symposium and Tag Nutrition are chips of two kinds; only the session that
        // matches both stays.
        tap(find(programme, "Category", inList = true))
        tap(find(programme, "Symposium", inList = true))
        tap(find(programme, "Tag", inList = true))
        tap(find(programme, "Nutrition", inList = true))
        tap(programme.findViewById(R.id.submitButton)!!)
        // with no text, the submit clears nothing: the chips' pages stay
        settle()
        assertEquals(listOf("Nutrition after bariatric endoscopy"), pageTitles(pager))
        // No title holds CME, so these three matches come from summaries or tags; Opening plenary
        // among them shows the chips no longer limit the result.
        search.searchEditText.setText("CME")
        assertEquals(listOf("Hands-on workshop: haemostasis", "Nutrition after bariatric endoscopy", "Opening plenary"), pageTitles(pager))
        search.searchEditText.setText("withdrawal")
        assertEquals(listOf("Colonoscopy quality indicators"), pageTitles(pager))
    }

    /** The organisers change the sessions on the server; the main sync then runs as the system runs it. */
    private fun organisersChangeSessions(change: (JsonArray) -> Unit) {
        // The sessions change and the new version are made together while holding the server
        // object's lock.
        synchronized(server) {
            val data = eventData
            change(data["sessions"].asJsonObject["Sessions"].asJsonArray)
            // A new random Sessions version marks the data as changed for the sync that follows.
            data["versions"].asJsonObject.addProperty("Sessions", UUID.randomUUID().toString())
        }
        // The sync runs on the test thread without waiting for broadcasts; callers await the
        // screen instead.
        Robolectric.buildService(MainSyncService::class.java).create().get().onHandleWork(Intent())
    }

    /**
     * The session whose Id is id; first throws if there is none.
     */
    private fun JsonArray.session(id: String) = map { it.asJsonObject }.first { it["Id"].asString == id }

    @Test
    fun aSessionsSyncShowsInTheOpenListAndInNowAndLater() {
        // The clock is fixed at a time when a session is running, so now-and-later has something
        // to show.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2021, 6, 17, 11, 30).millis)
        val programme = openProgramme()
        val pager = programme.findViewById<ViewPager>(R.id.viewPagerPrograms)!!
        organisersChangeSessions { sessions ->
            sessions.session("102").addProperty("Title", "Quality indicators in colonoscopy")
            // A copy of session 106 under Id 107 with a new title adds a seventh session.
            sessions.add(sessions.session("106").deepCopy().apply { addProperty("Id", "107"); addProperty("Title", "Farewell") })
        }
        // The renamed 102 replaces its old title and Farewell is added; sorted below, as the pages
        // are.
        val titles = allTitles - "Colonoscopy quality indicators" + "Farewell" + "Quality indicators in colonoscopy"
        await { pageTitles(pager).takeIf { it == titles.sorted() } }

        showMode(programme, 2)
        // Now-and-later shows its running list once that view is shown.
        val now = await { programme.findViewById<View>(R.id.recyclerViewCurrentEvents)?.takeIf { it.isShown } }
        await { texts(now).takeIf { "Quality indicators in colonoscopy" in it } }
        // A second rename must reach the now list while it is open.
        organisersChangeSessions { it.session("102").addProperty("Title", "Colonoscopy quality, revisited") }
        await { texts(now).takeIf { "Colonoscopy quality, revisited" in it } }
    }

    @Test
    fun aTitleThatHoldsAnotherHasItsOwnPage() {
        val programme = openProgramme()
        val pager = programme.findViewById<ViewPager>(R.id.viewPagerPrograms)!!
        organisersChangeSessions { sessions ->
            sessions.add(sessions.session("104").deepCopy().apply { addProperty("Id", "107"); addProperty("Title", "Free communications (continued)") })
        }
        await { pageTitles(pager).takeIf { it == (allTitles + "Free communications (continued)").sorted() } }
        val freeCommunications = listOf("Free communications", "Free communications (continued)")
        for (title in freeCommunications) {
            // Each of the two pages is shown in turn, without animation.
            pager.setCurrentItem(pageTitles(pager).indexOf(title), false)
            settle()
            // The page on screen is the child whose left edge equals the pager's scroll position.
            val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }
            // Only the page's own title of the two appears on it, not the title it contains or is
            // contained by.
            assertEquals(listOf(title), texts(page).filter { it in freeCommunications })
        }
    }

    /** Pinches [grid] apart: two fingers [from] pixels apart, at once [start] apart, then a pixel a step to [to]. */
    private fun pinch(grid: CalendarView, from: Int, start: Int, to: Int) {
        val time = SystemClock.uptimeMillis()
        // Builds an event of count fingers sharing one time, at the grid's vertical centre: the
        // first span/2 left of the horizontal centre and the second span/2 right; on a 400-wide
        // grid a span of 200 puts them at x 100 and 300.
        fun fingers(action: Int, span: Int, count: Int = 2) = MotionEvent.obtain(time, time, action, count,
                Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
                Array(count) { MotionEvent.PointerCoords().apply {
                    x = grid.width / 2f + (if (it == 0) -span else span) / 2f; y = grid.height / 2f; pressure = 1f; size = 1f } },
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        // One finger goes down, then the second as pointer index 1, at the from span.
        grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, from, 1))
        grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from))
        // One move per pixel of span, both ends included; from 242 to 282 that is 41 moves.
        for (span in start..to) grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, span))
        // The second finger lifts before the first, both at the to span.
        grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to))
        grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, to, 1))
    }

    @Test
    fun aSlowPinchZoomsTheCalendar() {
        val programme = openProgramme()
        showMode(programme, 1)
        val pager = await { programme.findViewById<ViewPager>(R.id.viewPagerCalendar)?.takeIf { it.adapter?.count == 2 } }
        // Only a grid already laid out, with a width above zero, can take the touches.
        val grid = await { views(pager).filterIsInstance<CalendarView>().firstOrNull { it.width > 0 } }
        val hourHeight = grid.hourHeight
        // the fingers start 200 pixels apart; the zoom begins once they have moved apart by more than
        // the slop, and goes on a pixel a step for 40 pixels more
        val start = 200 + 2 * ViewConfiguration.get(grid.context).scaledTouchSlop + 10
        pinch(grid, 200, start, start + 40)
        // The height is expected to scale by the span's growth from start: with start 242, by
        // 282/242, then rounded.
        assertEquals(Math.round(hourHeight * (start + 40f) / start), grid.hourHeight)
    }

    @Test
    fun theCalendarShowsADayPerPageWithTheRoomsAsColumnsAndATapOpensTheSession() {
        val programme = openProgramme()
        showMode(programme, 1)
        // Two pages, one per day of sessions.
        val pager = await { programme.findViewById<ViewPager>(R.id.viewPagerCalendar)?.takeIf { it.adapter?.count == 2 } }
        assertEquals(listOf("17 Jun", "18 Jun"), pageTitles(pager))
        // The first day's grid is chosen by its sessions' date, not by its place among the pager's
        // views.
        val grid = await { views(pager).filterIsInstance<CalendarView>().firstOrNull { it.events.any { e -> (e.data as Session).date == "2021-06-17" } } }
        // Events keep the grid's own order, not alphabetical: the three sessions of that day.
        assertEquals(listOf("Opening plenary", "Colonoscopy quality indicators", "Hands-on workshop: haemostasis"), grid.events.map { it.title })
        // One column for each room used that day.
        assertEquals(listOf("Auditorium Rhône", "Salle Saône"), grid.headers)
        // Drawing onto an off-screen bitmap comes before reading laidOutEvents, whose bounds the
        // tap below uses.
        grid.draw(Canvas(Bitmap.createBitmap(grid.width, grid.height, Bitmap.Config.ARGB_8888)))
        val bounds = grid.laidOutEvents.first { it.event.title == "Colonoscopy quality indicators" }.bounds!!
        val time = SystemClock.uptimeMillis()
        // A down and an up at the event's centre, 50 ms apart, make a tap on it.
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0))
        val details = nextScreen(programme) as ProgramDetailsActivity
        assertEquals("Colonoscopy quality indicators", details.findViewById<TextView>(R.id.textViewTitle)!!.text.toString())
    }

    @Test
    fun nowAndLaterTodayShowTheRunningAndTheComingSessionsOfTheDayOrTheirHints() {
        // At this fixed time the colonoscopy session is running and the workshop comes next that
        // day.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2021, 6, 17, 11, 30).millis)
        val programme = openProgramme()
        showMode(programme, 2)
        val now = await { programme.findViewById<View>(R.id.recyclerViewCurrentEvents)?.takeIf { it.isShown } }
        assertEquals(listOf("Colonoscopy quality indicators"), texts(now).filter { it in allTitles })
        assertEquals(listOf("Hands-on workshop: haemostasis"),
                texts(programme.findViewById<View>(R.id.recyclerViewUpcomingEvents)!!).filter { it in allTitles })
        // In the afternoon's workshop nothing more is to come that day, though the next day has sessions.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2021, 6, 17, 15, 0).millis)
        // The mode is picked again so the lists are built for the new time.
        showMode(programme, 2)
        await { texts(programme.findViewById(R.id.recyclerViewCurrentEvents)!!).takeIf { "Hands-on workshop: haemostasis" in it } }
        // With nothing to come, the upcoming list is hidden and its hint is shown in its place.
        assertFalse(programme.findViewById<View>(R.id.recyclerViewUpcomingEvents)!!.isShown)
        assertEquals("No more sessions today.", programme.findViewById<TextView>(R.id.textViewUpcomingEventsErrorHint)!!.text.toString())
        assertTrue(programme.findViewById<View>(R.id.textViewUpcomingEventsErrorHint)!!.isShown)
    }
}
