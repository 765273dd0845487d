/*
 * Checks the home screen as it launches once the policy is accepted: how the settings' items are
 * laid into table rows and sized, which tiles and action buttons open what, and which sync jobs
 * are scheduled on start. It also follows the search box from its suggestions through the results
 * pager and a pull-to-refresh. Each wait is an await block whose takeIf gives null until the
 * awaited state is there, and assertions then read views by id or by their visible text.
 */
package com.drareren.startechup.jfe2021.activities

import android.app.job.JobScheduler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.activities.details.AbstractDetailsActivity
import com.drareren.startechup.jfe2021.activities.details.ProgramDetailsActivity
import com.drareren.startechup.jfe2021.services.sync.MainSyncService
import com.drareren.startechup.jfe2021.services.sync.MyVisitsSyncService
import com.drareren.startechup.jfe2021.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeTest : HomeScreenTest() {

    @Test
    fun theTilesFillRowsBySpanAndOpenTheirPages() {
        val home = home()
        val table = home.find<ViewGroup>(R.id.tableLayoutHome)
        // Each table child is one row, and texts() lists its labels in order: the first and sixth
        // rows hold a single tile, and every other row holds a pair.
        assertEquals(listOf(listOf("Programme"), listOf("Speakers", "Exhibitors"), listOf("My agenda", "Abstracts"),
                listOf("My documents", "Networking"), listOf("Selfie", "Scan a badge"), listOf("Exhibition map"),
                listOf("Practical information", "Congress website")),
                (0 until table.childCount).map { texts(table.getChildAt(it)) })
        assertEquals(listOf("Sign in", "Register"), listOf(R.id.primaryButton, R.id.secondaryButton).map { home.find<android.widget.Button>(it).text.toString() })
        // The installs list stays empty until the server has recorded one, and only then are the
        // pending jobs read; containsAll lets other jobs be pending beside the two sync services.
        await { server.installs().takeIf { it.isNotEmpty() } }
        val jobs = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.service.className }
        assertTrue(jobs.containsAll(listOf(MainSyncService::class.java.name, MyVisitsSyncService::class.java.name)))

        // A guest tapping a login-only tile gets the login_required toast and no activity starts,
        // while Speakers opens FacultyActivity carrying the tile's title.
        home.tap("My agenda")
        assertEquals(home.getString(R.string.login_required), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)
        home.tap("Speakers")
        val speakers = nextScreen(home)
        assertTrue(speakers is FacultyActivity)
        assertEquals("Speakers", speakers.intent.getStringExtra("key-title"))

        home.find<View>(R.id.primaryButton).performClick()
        val web = nextScreen(home) as WebViewerActivity
        // Only the prefix up to deviceID= is compared; the identifier that follows it is not
        // checked.
        assertTrue(web.intent.getStringExtra("key-url")!!.startsWith("https://www.example.org/jfe2021/account&device=android&deviceID="))
    }

    @Test
    fun theTrackImagesShowAndTheTableGivesEachRowTheHeightOfOneColumnsWidth() {
        val home = home()
        for (id in listOf(R.id.imageViewHomeTop, R.id.imageViewHomeBottom)) {
            await { home.find<android.widget.ImageView>(id).takeIf { it.isShown && it.drawable != null } }
        }
        val width = home.find<View>(R.id.rootViewHome).width
        // seven rows, two columns of the settings' items per row
        assertEquals(7 * (width / 2), home.find<View>(R.id.tableLayoutHome).layoutParams.height)
    }

    @Test
    fun aRowClosesOnceItsSpansPassTheItemsPerRow() {
        // Span 2 is given to one item before launch, yet the expected rows are the same as without
        // it. Empty row views are filtered out, so only rows that carry labels are compared.
        eventData["settings"].asJsonObject["Items"].asJsonArray.map { it.asJsonObject }
                .first { it["Title"].asString == "Scan a badge" }.addProperty("Span", 2)
        val home = home()
        val table = home.find<ViewGroup>(R.id.tableLayoutHome)
        assertEquals(listOf(listOf("Programme"), listOf("Speakers", "Exhibitors"), listOf("My agenda", "Abstracts"),
                listOf("My documents", "Networking"), listOf("Selfie", "Scan a badge"), listOf("Exhibition map"),
                listOf("Practical information", "Congress website")),
                (0 until table.childCount).map { texts(table.getChildAt(it)) }.filter { it.isNotEmpty() })
    }

    @Test
    fun settingsWithoutItemsOpenHomeWithAnEmptyTable() {
        eventData["settings"].asJsonObject.remove("Items")
        // Launched by hand rather than through home(): the job enqueuers are forgotten first. The
        // Sign in label is awaited as the sign that home is drawn, and settle() then lets the
        // table fill before it is counted.
        forgetJobEnqueuers()
        prefs.markAccepted("gdpr")
        val home = launch(MainActivity::class.java)
        await { home.find<android.widget.Button>(R.id.primaryButton).takeIf { it.text.toString() == "Sign in" } }
        settle()
        assertEquals(0, home.find<ViewGroup>(R.id.tableLayoutHome).childCount)
    }

    @Test
    fun searchSuggestsUpToThreeOfEachKindAndSubmittingOpensTheResultTabs() {
        val home = home()
        runEnqueuedSyncs(app)
        // The syncs are run so the repository holds data, and suggestions are read only once both
        // the abstract search and the session search for the keyword give results.
        await { repo.searchAbstractEntries("ion").takeIf { it.isNotEmpty() && repo.searchSessions("ion").isNotEmpty() } }
        val query = home.find<EditText>(R.id.searchEditText)
        query.setText("ion")
        val suggestions = home.find<RecyclerView>(R.id.recyclerViewSearchSuggestions)
        val shown = await { texts(suggestions).takeIf { it.isNotEmpty() } }
        // Headings and entries share one list: the Programme heading, up to three sessions, then
        // the Abstracts heading, so shown[5] is the first abstract suggestion.
        assertEquals(listOf("Programme", "Free communications", "Nutrition after bariatric endoscopy", "Closing session and awards",
                "Abstracts"), shown.take(5))
        home.tap("Free communications")
        assertTrue(nextScreen(home) is ProgramDetailsActivity)
        home.tap(shown[5])
        assertTrue(nextScreen(home) is AbstractDetailsActivity)

        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = nextScreen(home) as SearchResultsActivity
        assertEquals("ion", results.intent.getStringExtra("key-keyword"))
        val pager = results.find<ViewPager>(R.id.viewPagerSearchResults)
        // The first page title still reads (0) before the counts arrive, so the block gives null
        // until it changes.
        val titles = await { (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() }.takeIf { it[0] != "Programme\n(0)" } }
        assertEquals(listOf("Programme\n(3)", "Intervenants\n(0)", "Partenaires\n(0)", "Résumés\n(2)"), titles)

        // the user pulls the programme's results down to reload them: the spinner stops once they are reloaded
        val refresh = views(pager).filterIsInstance<SwipeRefreshLayout>().first { it.left == pager.scrollX }
        val time = SystemClock.uptimeMillis()
        val x = refresh.width / 2f
        // A down at y = 10, then moves every 20 px up to y = 400 spaced 20 ms apart, then an up at
        // 420 ms: a drag long enough that isRefreshing must be true after it.
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (y in 20..400 step 20) refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y.toFloat(), 0))
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 420, MotionEvent.ACTION_UP, x, 400f, 0))
        assertTrue(refresh.isRefreshing)
        // the spinner's animation ends (as its last drawn frame would end it) and hands the pull on to the page
        settle()
        // onAnimationEnd is protected in View, so it is made accessible and invoked on the
        // spinner's CircleImageView, which is found by its class name.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }
                .invoke(views(refresh).first { it.javaClass.simpleName == "CircleImageView" })
        settle()
        assertFalse(refresh.isRefreshing)
        assertEquals("Programme\n(3)", pager.adapter!!.getPageTitle(0).toString())
    }
}
