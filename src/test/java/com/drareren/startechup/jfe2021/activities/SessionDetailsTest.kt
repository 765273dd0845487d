/*
 * Tests the session details screen opened from the programme: the time, room, description,
 * chairmen and presentations it shows, the screens its buttons start, and the questions, my-visit
 * marks, notes and ratings that reach the server and the Realm store. details() first moves the
 * programme's pager to the page titled like the session, then taps the session's row and settles
 * the new screen. stored reads a Session from the default Realm by id and fails when none is
 * stored. typeInDialog fills only the first EditText of the latest dialog.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.details.AbstractDetailsActivity
import com.drareren.startechup.jfe2021.activities.details.FacultyDetailsActivity
import com.drareren.startechup.jfe2021.activities.details.ProgramDetailsActivity
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.services.sync.MyVisitsSyncService
import com.google.gson.JsonArray
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SessionDetailsTest : ProgrammeScreens() {

    /** The details of the session titled [title], opened from its page of [programme]. */
    private fun details(title: String, programme: ProgramActivity = openProgramme()): ProgramDetailsActivity {
        val pager = programme.findViewById<ViewPager>(R.id.viewPagerPrograms)!!
        // The session's title must be one of the page titles; its index selects the page.
        pager.currentItem = pageTitles(pager).indexOf(title)
        tap(find(programme, title, inList = true))
        val details = nextScreen(programme) as ProgramDetailsActivity
        settle()
        return details
    }

    private fun ProgramDetailsActivity.view(id: Int) = findViewById<View>(id)!!

    private fun ProgramDetailsActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun stored(id: String) = Realm.getDefaultInstance().where(Session::class.java).equalTo("id", id).findFirst()!!

    /** The dialog shown last, its first field filled with [text]. */
    private fun typeInDialog(text: String) =
            views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().first().setText(text)

    @Test
    fun theDetailsShowTheTimeRoomDescriptionChairmenAndPresentationsOfTheSession() {
        // faculties 13 and 14 both chair session 104, each listing its own copy of it
        val data = eventData
        // Session 104 is picked from the event data's Sessions array by its Id.
        val freeCommunications = data["sessions"].asJsonObject["Sessions"].asJsonArray.first { it.asJsonObject["Id"].asString == "104" }
        data["faculties"].asJsonArray.map { it.asJsonObject }.filter { it["Num"].asString in listOf("13", "14") }
                .forEach { it.add("Sessions", JsonArray().apply { add(freeCommunications.deepCopy()) }) }
        val programme = openProgramme()
        val twoChairmen = details("Free communications", programme)
        val chairmenNames = { views(twoChairmen.view(R.id.recyclerViewChairmen)).filterIsInstance<TextView>().map { it.text.toString() } }
        // Waits for both chairmen to appear. With two chairmen the header reads the plural,
        // Modérateurs, while the single-chairman plenary below reads Modérateur.
        await { chairmenNames().takeIf { it.containsAll(listOf("Benhaddou, Karim", "Solberg, Ingrid")) } }
        assertEquals("Modérateurs", twoChairmen.text(R.id.textViewChairmenHeader))
        val details = details("Opening plenary", programme)
        assertEquals("17 June 2021", details.text(R.id.textViewDate))
        assertEquals("09h00 - 10h30", details.text(R.id.textViewTime))
        assertEquals("The congress opens with a look back at a decade of structured endoscopy training and the challenges ahead.",
                details.text(R.id.textViewDetails))
        tap(details.view(R.id.textViewRoom))
        // Tapping the room starts the floor plan.
        assertEquals(FloorPlanActivity::class.java.name, shadowOf(details).nextStartedActivity.component!!.className)
        val chairman = find(details, "Olivetti, Marc", inList = true)
        assertEquals("Modérateur", details.text(R.id.textViewChairmenHeader))
        tap(chairman)
        val speaker = shadowOf(details).nextStartedActivity
        // Tapping a chairman starts that speaker's details.
        assertEquals(FacultyDetailsActivity::class.java.name, speaker.component!!.className)
        find(details, "A decade of simulation-based training", inList = true)
        find(details, "Vannier, Éloïse", inList = true)
        tap(details.view(R.id.buttonSpeakers))
        typeInDialog("How long is the training?")
        // The question reaches the server tied to intervention 501 rather than to the session id
        // 101.
        confirm()
        await { server.questions().firstOrNull() }.let {
            assertEquals("501", it["intervention"])
            assertEquals("How long is the training?", it["question"])
        }
    }

    @Test
    fun myVisitNoteAndRatingAreKeptAndSentToTheServer() {
        val details = details("Opening plenary")
        tap(details.view(R.id.buttonMyVisits))
        // The my-visit button turns activated once the mark is saved; only then is the stored
        // favourite flag checked.
        await { details.view(R.id.buttonMyVisits).takeIf { it.isActivated } }
        assertTrue(stored("101").favorite)
        tap(details.view(R.id.buttonNotes))
        typeInDialog("Ask about simulators")
        confirm()
        tap(details.view(R.id.buttonEvaluate))
        // A rating of 4f is sent as the string 4, together with the comment, in one evaluation.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<RatingBar>().first().rating = 4f
        typeInDialog("Clear and useful")
        confirm()
        await { server.evaluations().firstOrNull() }.let {
            assertEquals(mapOf("type" to "session", "id" to "101", "eval" to "4", "comments" to "Clear and useful"),
                    it.filterKeys { key -> key in listOf("type", "id", "eval", "comments") })
        }
        // Two callbacks for session 101 are expected: one carrying the my-visit mark and one
        // carrying the note.
        val sent = await { server.callbacks().filter { it["session"] == "101" }.takeIf { it.size == 2 } }
        assertTrue(sent.any { it["myvisit"] == "1" } && sent.any { it["note"] == "Ask about simulators" })
        assertEquals("Ask about simulators", stored("101").note)
        assertEquals(4, stored("101").rating)
        // All three buttons end activated, showing that a mark, a note and a rating exist.
        assertTrue(details.view(R.id.buttonNotes).isActivated && details.view(R.id.buttonEvaluate).isActivated)

        // the next my-visits sync keeps the mark, and opening the programme again the note and rating
        Robolectric.buildService(MyVisitsSyncService::class.java).create().get().onHandleWork(Intent())
        assertTrue(stored("101").favorite)
        val before = stored("101")
        launch(ProgramActivity::class.java)
        await { stored("101").takeIf { it !== before } }
        assertEquals(Triple(true, "Ask about simulators", 4), stored("101").run { Triple(favorite, note, rating) })
    }

    @Test
    fun interactAndModeratorOpenTheWebViewerAndShareSendsTheSession() {
        val details = details("Opening plenary")
        tap(details.view(R.id.buttonInteract))
        val interact = await { shadowOf(details).nextStartedActivity }
        assertEquals(WebViewerActivity::class.java.name, interact.component!!.className)
        // The interact address ends its path with the session id 101, followed by an ampersand.
        assertTrue(interact.getStringExtra("key-url")!!.startsWith("https://www.example.org/jfe2021/live/101&"))
        // The moderator button is tapped only after the chairmen frame is shown.
        await { details.view(R.id.frameChairmen).takeIf { it.isShown } }
        tap(details.view(R.id.buttonModerator))
        val moderator = await { shadowOf(details).nextStartedActivity }
        // The moderator address carries page=Moderator.
        assertTrue(moderator.getStringExtra("key-url")!!.contains("page=Moderator"))
        tap(details.detailBinding.imageViewActionBarAction)
        // Sharing starts a chooser; the text rides on the wrapped send intent.
        val share = shadowOf(details).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text has five lines: title, types, date, time and room.
        assertEquals("Opening plenary\nLecture, Training, FR\n17 June 2021\n09h00 - 10h30\nAuditorium Rhône",
                share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun onlyWhatTheSessionOffersIsShown() {
        val programme = openProgramme()
        // A session with a poll and no interact page, no chairmen, and the user chairs none of it.
        val quality = details("Colonoscopy quality indicators", programme)
        assertFalse(quality.view(R.id.frameNotes).isShown)
        await { quality.view(R.id.layoutChairmen).takeIf { !it.isShown } }
        assertFalse(quality.view(R.id.frameChairmen).isShown)
        tap(quality.view(R.id.buttonPoll))
        // The poll button opens the web viewer at the poll address for session 102.
        assertTrue(await { shadowOf(quality).nextStartedActivity }.getStringExtra("key-url")!!
                .startsWith("https://www.example.org/jfe2021/poll/102&"))
        // Without presentations a speaker can't be asked; an intervention without an abstract has no link.
        val workshop = details("Hands-on workshop: haemostasis", programme)
        find(workshop, "Choosing a haemostatic technique", inList = true)
        // isShown is false whenever the view or any ancestor is not visible, so a hidden parent
        // also counts here.
        assertFalse(workshop.view(R.id.buttonSpeakers).isShown)
        assertFalse(workshop.view(R.id.buttonIntervention).isShown)
    }

    @Test
    fun anInterventionWithAnAbstractOpensIt() {
        val details = details("Free communications")
        // The row is the title view's parent, so the link below is searched for only within this
        // intervention's row.
        val row = find(details, "Cold snare polypectomy of lesions under 10 mm", inList = true).parent as View
        val link = views(row).first { it.id == R.id.buttonIntervention }
        assertTrue(link.isShown)
        tap(link)
        val abstract = shadowOf(details).nextStartedActivity
        assertEquals(AbstractDetailsActivity::class.java.name, abstract.component!!.className)
        // The abstract is passed as a parcelable AbstractEntry whose id is 301.
        assertEquals(301, abstract.getParcelableExtra<AbstractEntry>("key-abstractId")!!.id)
    }
}
