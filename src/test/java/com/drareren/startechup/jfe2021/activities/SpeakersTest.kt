/*
 * Tests the speakers list reached from its home tile and a speaker's details: order, refresh,
 * accent-blind search, opening, sessions, my-visit, notes, ratings and sharing. The class runs
 * with native graphics on a fixed 360x640dp xhdpi screen, where the snapshots are taken.
 * openSpeakers returns once four names are listed. openSpeaker clicks the row at the same index as
 * the name, so rows and names must be listed in the same order.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drareren.startechup.jfe2021.snapshot
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.details.FacultyDetailsActivity
import com.drareren.startechup.jfe2021.activities.details.ProgramDetailsActivity
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.ui.widgets.SearchView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SpeakersTest : TileScreenTest() {

    private fun names(list: RecyclerView) = texts(list, R.id.textViewFacultyFullName)

    /** The speakers' screen from its home tile, once its list is shown. */
    private fun openSpeakers(): Pair<FacultyActivity, RecyclerView> {
        val screen = openFromHome("Speakers") as FacultyActivity
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewFaculty)!!
        // The list is ready once all four speakers show.
        await { names(list).takeIf { it.size == 4 } }
        return screen to list
    }

    /** The details of the speaker named [name], opened from the speakers' list. */
    private fun openSpeaker(name: String): FacultyDetailsActivity {
        val (screen, list) = openSpeakers()
        // A name that is not listed gives index -1, and the row lookup fails.
        rows(list)[names(list).indexOf(name)].performClick()
        return nextScreen(screen) as FacultyDetailsActivity
    }

    @Test
    fun speakersAreListedRefreshedSearchedWithoutAccentsAndOpened() {
        val (screen, list) = openSpeakers()
        snapshot(screen, "speakers")
        // The four speakers appear in alphabetical order of surname.
        assertEquals(listOf("Benhaddou, Karim", "Olivetti, Marc", "Solberg, Ingrid", "Vannier, Éloïse"), names(list))
        val refresh = screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshFaculty)!!
        pull(refresh)
        // Waits for the pull to finish before counting the list again.
        await { refresh.takeIf { !it.isRefreshing } }
        assertEquals(4, names(list).size)

        val search = screen.findViewById<SearchView>(R.id.searchViewFaculty)!!
        // Upper-case, unaccented ELOISE still matches the accented name, so the search ignores
        // both case and accents.
        search.searchQuery = "ELOISE"
        assertEquals(listOf("Vannier, Éloïse"), names(list))
        search.searchQuery = ""
        // Clearing the query brings back all four.
        await { names(list).takeIf { it.size == 4 } }

        rows(list)[names(list).indexOf("Olivetti, Marc")].performClick()
        val details = nextScreen(screen) as FacultyDetailsActivity
        assertEquals("Olivetti, Marc", details.binding.textViewTitle.text.toString())
    }

    @Test
    fun speakerDetailsShowThePersonAndTheirSessions() {
        // the programme, as the app's start-up sync stores it
        repo.syncAll()
        // Six sessions must be stored before the details open, so the speaker's session can be
        // found.
        await { Realm.getDefaultInstance().where(Session::class.java).findAll().size.takeIf { it == 6 } }
        val details = openSpeaker("Vannier, Éloïse")
        val header = details.findViewById<ImageView>(R.id.imageViewHeader)!!
        // The header bitmap is awaited so that the snapshot includes it.
        await { header.drawable as? BitmapDrawable }
        snapshot(details, "speaker-details")
        val shown = texts(details)
        assertTrue(shown.containsAll(listOf("Vannier, Éloïse",
                "Gastroenterologist and head of an endoscopy training unit; chairs the scientific committee.", "Opening plenary")))

        val sessions = details.findViewById<RecyclerView>(R.id.recyclerViewProgram)!!
        // The speaker has one session row; opening it passes session 101 under key-session.
        rows(sessions).single().performClick()
        val session = nextScreen(details) as ProgramDetailsActivity
        assertEquals("101", session.intent.getParcelableExtra<Session>("key-session")!!.id)
    }

    @Test
    fun speakerMyVisitNoteAndRatingAreSavedAndSentAndThePageShared() {
        signIn()
        val details = openSpeaker("Benhaddou, Karim")
        val button = { id: Int -> details.findViewById<View>(id)!! }

        button(R.id.buttonMyVisits).performClick()
        // Each action is awaited as its own server callback, keyed by the speaker's faculty number
        // 13.
        await { server.callbacks().firstOrNull { it["faculty"] == "13" && it["myvisit"] == "1" } }
        button(R.id.buttonNotes).performClick()
        // The note dialog must hold exactly one EditText, or single() fails.
        confirmDialog { views(it.window!!.decorView).filterIsInstance<EditText>().single().setText("ask about clips") }
        await { server.callbacks().firstOrNull { it["faculty"] == "13" && it["note"] == "ask about clips" } }
        button(R.id.buttonEvaluate).performClick()
        confirmDialog {
            it.findViewById<RatingBar>(R.id.ratingBar)!!.rating = 4f
            it.findViewById<EditText>(R.id.editTextComment)!!.setText("practical")
        }
        // The rating of 4f is sent as eval 4, with type faculty.
        await { server.evaluations().firstOrNull { it["type"] == "faculty" && it["id"] == "13" && it["eval"] == "4" && it["comments"] == "practical" } }

        await { listOf(R.id.buttonMyVisits, R.id.buttonNotes, R.id.buttonEvaluate).takeIf { ids -> ids.all { button(it).isActivated } } }
        val stored = Realm.getDefaultInstance().where(Faculty::class.java).equalTo("num", "13").findFirst()!!
        // The stored speaker keeps all four values: the mark, the note, the rating and the
        // comment.
        assertEquals(listOf(true, "ask about clips", 4, "practical"), listOf(stored.favorite, stored.note, stored.rating, stored.comment))

        // my visit again takes the speaker off the list
        button(R.id.buttonMyVisits).performClick()
        await { server.callbacks().firstOrNull { it["faculty"] == "13" && it["myvisit"] == "0" } }
        // The second tap sends myvisit 0 and clears the button's activated state.
        await { button(R.id.buttonMyVisits).takeIf { !it.isActivated } }

        details.detailBinding.imageViewActionBarAction.performClick()
        val share = shadowOf(details).nextStartedActivity
        // Sharing starts a chooser that wraps a send intent.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun aSpeakerWhoseSessionsAreNotKnownShowsNoSessionsSection() {
        // no programme stored yet: the speaker's intervention leads to no session
        val details = openSpeaker("Solberg, Ingrid")
        // With no sessions stored, the section is GONE and takes no space, while the biography
        // still shows.
        assertEquals(View.GONE, details.findViewById<View>(R.id.layoutPrograms)!!.visibility)
        assertTrue(texts(details).contains("Clinical researcher in digestive nutrition."))
    }
}
