/*
 * Exercises the repository against the test event server and the Realm store. It covers downloads
 * of settings, splash, sessions, speakers, exhibitors, interventions, abstracts and messages; the
 * login and SMS checks; and the calls that send notes, ratings, questions, a selfie and the device
 * install. The result helper turns the repository's Resource callbacks into a blocking call.
 * Several tests edit Realm or stored preferences between two fetches, to show what a refresh keeps
 * and when it downloads again. Effects on the server side are read back from what the server
 * recorded.
 */
package com.drareren.startechup.jfe2021.repository

import com.drareren.startechup.jfe2021.AppTest
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Message
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.repository.local.model.Settings
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.google.firebase.messaging.FirebaseMessaging
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class MusicRepositoryTest : AppTest() {

    /** The first finished (not loading) result that [load] reports. */
    private fun <T> result(load: ((Resource<T>) -> Unit) -> Unit): Resource<T> {
        var done: Resource<T>? = null
        // Loading reports are skipped. Any other status, success or error, is stored and ends the
        // wait, so a failed load returns with an error status instead of hanging.
        load { if (it.status != ResultStatus.LOADING) done = it }
        return await { done }
    }

    private fun realm() = Realm.getDefaultInstance()

    @Test
    fun settingsAreDownloadedAndStoredOnce() {
        val settings = result<Settings> { repo.loadConfiguration(it) }.data!!
        // The second load must not add a row; the store keeps a single Settings object.
        result<Settings> { repo.loadConfiguration(it) }
        assertEquals(2, settings.itemsPerRow)
        assertTrue(settings.items!!.any { it.pageType() == "Programme" })
        assertEquals(1, realm().where(Settings::class.java).findAll().size)
    }

    @Test
    fun splashReferenceComesFromTheServer() {
        val splash = result { repo.loadSplash(it) }.data!!
        assertEquals("2021-06-01 09:30", splash.date)
        assertEquals("#0B3D5C", splash.backgroundColor)
    }

    @Test
    fun sessionsAreSortedAndLinkedToRoomsAndTags() {
        val sessions = result { repo.loadSessions(it) }.data!!
        assertEquals(6, sessions.size)
        // Sessions come back ordered by date, then by start time.
        assertEquals(sessions.sortedWith(compareBy({ it.date }, { it.start })).map { it.id }, sessions.map { it.id })
        val opening = realm().where(Session::class.java).equalTo("id", "101").findFirst()!!
        // After the download each session is linked to its stored room and credit tags.
        assertEquals("Auditorium Rhône", opening.roomObject!!.name)
        assertEquals("Endoscopy", opening.credits!!.first { it.id == "7" }.tag)
    }

    @Test
    fun speakersKeepTheUsersFlagAcrossARefreshAndAreFoundWithoutAccents() {
        assertEquals(4, result { repo.fetchFaculty(false, it) }.data!!.size)
        // Marks one speaker as a favourite in the store before the second fetch.
        realm().executeTransaction { it.where(Faculty::class.java).equalTo("num", "11").findFirst()!!.favorite = true }
        // Changes the stored FACULTY value before the second fetch; the favourite flag set locally
        // must survive that fetch.
        prefs.put(com.drareren.startechup.jfe2021.core.preferences.PreferenceStore.StringField.FACULTY, "old")
        result { repo.fetchFaculty(false, it) }
        assertTrue(realm().where(Faculty::class.java).equalTo("num", "11").findFirst()!!.favorite)
        // A lowercase query without accents still finds the speaker.
        assertEquals(listOf("Vannier"), repo.searchFacultyNames("eloise").map { it.lastName })
    }

    @Test
    fun exhibitorsAreDownloadedAndSearched() {
        assertEquals(3, result { repo.fetchExhibitors(false, it) }.data!!.size)
        assertEquals(listOf("Medivue Optics"), repo.searchExhibitorNames("medivue").map { it.firm })
    }

    @Test
    fun interventionsAreDownloaded() {
        val interventions = result { repo.loadInterventions(it) }.data!!
        assertEquals(5, interventions.size)
        assertTrue(interventions.any { it.sessionId == "101" })
    }

    @Test
    fun abstractsAreDownloadedOnlyWhenTheirHashChanges() {
        // The cast adapts the repository's callback to the typed helper; this first fetch gives
        // the full count.
        val count = result<List<AbstractEntry>> { cb -> repo.fetchAbstractEntries { cb(it as Resource<List<AbstractEntry>>) } }.data!!.size
        realm().executeTransaction { it.where(AbstractEntry::class.java).findFirst()!!.deleteFromRealm() }
        // With the stored hash unchanged the fetch downloads nothing and returns what is stored,
        // one entry fewer.
        assertEquals(count - 1, result<List<AbstractEntry>> { cb -> repo.fetchAbstractEntries { cb(it as Resource<List<AbstractEntry>>) } }.data!!.size)
        prefs.updateHashes(abstracts = "older")
        // Once the stored abstracts hash differs, the fetch downloads again and the full count
        // returns.
        assertEquals(count, result<List<AbstractEntry>> { cb -> repo.fetchAbstractEntries { cb(it as Resource<List<AbstractEntry>>) } }.data!!.size)
    }

    @Test
    fun pushMessagesKeepTheirReadFlagAcrossARefresh() {
        assertEquals(2, result { repo.fetchMessages(true, it) }.data!!.size)
        realm().executeTransaction { it.where(Message::class.java).equalTo("id", 1).findFirst()!!.read = true }
        val messages = result { repo.fetchMessages(true, it) }.data!!
        // Message 1 keeps the read flag set locally, and message 2 stays unread.
        assertEquals(listOf(true, false), messages.sortedBy { it.id }.map { it.read })
    }

    @Test
    fun documentsOfTheSignedInAttendee() {
        signIn()
        val files = result { repo.loadDocuments(it) }.data!!.files!!
        assertEquals(listOf("Registration confirmation", "Attendance certificate"), files.map { it.title })
    }

    @Test
    fun loginChecksTheCredentials() {
        val good = result { repo.login("cmarchetti", "Endo-2021!", it) }.data!!
        assertEquals(SIGN_HASH, good.signHash)
        val wrong = result { repo.login("cmarchetti", "nope", it) }.data!!
        // A refused login still arrives as data: the sign hash is null and the server's message is
        // passed on.
        assertNull(wrong.signHash)
        assertEquals("Wrong username or password", wrong.errorMsg)
    }

    @Test
    fun smsCodeVerification() {
        assertEquals(SIGN_HASH, result { repo.verifyPhone("482913", "+33639980142", it) }.data!!.signHash)
        // A wrong code also comes back as data that carries the server's error message.
        assertEquals("Wrong verification code", result { repo.verifyPhone("000000", "+33639980142", it) }.data!!.errorMsg)
    }

    @Test
    fun sessionMyVisitNoteAndRatingAreStoredAndSent() {
        signIn()
        result { repo.loadSessions(it) }
        var updated: Session? = null
        // Passes the session id, the my-visit flag, the note, the rating and the comment; the
        // callback receives the stored session.
        repo.updateSession("101", true, "bring the slides", 4, "clear talk") { updated = it }
        assertEquals("bring the slides", await { updated }.note)
        // The rating and comment reach the server as a session evaluation.
        await { server.evaluations().firstOrNull { it["type"] == "session" } }.let {
            assertEquals(listOf("101", "4", "clear talk"), listOf(it["id"], it["eval"], it["comments"]))
        }
        // The my-visit flag reaches the server as a callback with myvisit set to 1.
        await { server.callbacks().firstOrNull { it["session"] == "101" && it["myvisit"] == "1" } }
        // Reading the attendee's visits back from the server shows the note arrived; the session
        // id there is numeric.
        val visits = repo.getApi().getMyVisits(SIGN_HASH).execute().body()!!
        assertTrue(visits.sessions!!.any { it.id == 101 && it.notes == "bring the slides" })
    }

    @Test
    fun speakerMyVisitNoteAndRatingAreStoredAndSent() {
        signIn()
        result { repo.fetchFaculty(false, it) }
        var updated: Faculty? = null
        // The speaker flow matches the session one: the favourite flag is stored, and both the
        // evaluation and the note are sent.
        repo.updateFaculty("13", true, "ask about stents", 5, "inspiring") { updated = it }
        assertTrue(await { updated }.favorite)
        await { server.evaluations().firstOrNull { it["type"] == "faculty" && it["id"] == "13" && it["eval"] == "5" } }
        await { server.callbacks().firstOrNull { it["faculty"] == "13" && it["note"] == "ask about stents" } }
    }

    @Test
    fun exhibitorMyVisitNoteAndRatingAreStoredAndSent() {
        signIn()
        result { repo.fetchExhibitors(false, it) }
        var updated: Exhibitor? = null
        // Exhibitors take an Int id, and here the stored rating is what gets checked.
        repo.updateExhibitor(2, true, "see the new scope", 3, "friendly") { updated = it }
        assertEquals(3, await { updated }.rating)
        await { server.evaluations().firstOrNull { it["type"] == "exhibitor" && it["id"] == "2" && it["comments"] == "friendly" } }
        await { server.callbacks().firstOrNull { it["exhibitor"] == "2" && it["myvisit"] == "1" } }
    }

    @Test
    fun questionToASpeakerReachesTheServer() {
        result { repo.reportIntervention("501", "How long is the training?", it) }
        // Exactly one question must be recorded, with the text that was sent.
        assertEquals("How long is the training?", server.questions().single()["question"])
    }

    @Test
    fun selfieIsUploaded() {
        signIn()
        // A temporary file with four known bytes, so the upload can be compared byte for byte.
        val picture = File.createTempFile("selfie", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        assertEquals(ResultStatus.SUCCESS, result { repo.uploadImage(picture, it) }.status)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), server.selfie(SIGN_HASH))
    }

    @Test
    fun deviceIsInstalledWithItsToken() {
        // The server must record the install with the messaging token as id and zero coordinates.
        repo.registerFcmToken()
        val token = await { FirebaseMessaging.getInstance().token.result }
        val install = await { server.installs().firstOrNull() }
        assertEquals(listOf(token, "0", "0"), listOf(install["id"], install["long"], install["lat"]))
    }
}
