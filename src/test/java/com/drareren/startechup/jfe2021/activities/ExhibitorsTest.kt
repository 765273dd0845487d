/*
 * Checks the exhibitors screen opened from its home tile and an exhibitor's detail screen, drawn
 * with native graphics on a fixed 360x640 dp xhdpi screen. openExhibitors waits until the list
 * shows the three exhibitors the server serves, and openExhibitor taps one of them by name. The
 * tests cover search, following a sync, the footer link, which detail rows are shown, the address
 * text, and saving and sending a visit, note and rating, then the share action.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drareren.startechup.jfe2021.snapshot
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.details.ExhibitorDetailsActivity
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.services.sync.MainSyncService
import com.google.firebase.messaging.FirebaseMessaging
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExhibitorsTest : TileScreenTest() {

    /**
     * Reads each row's name view, in list order.
     */
    private fun names(list: RecyclerView) = texts(list, R.id.textViewPartnerName)

    /** The exhibitors' screen from its home tile, once its list is shown. */
    private fun openExhibitors(): Pair<ExhibitorActivity, RecyclerView> {
        val screen = openFromHome("Exhibitors") as ExhibitorActivity
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewExhibitor)!!
        // Waits for all three rows before any test reads them.
        await { names(list).takeIf { it.size == 3 } }
        return screen to list
    }

    /** The details of the exhibitor named [name], opened from the exhibitors' list. */
    private fun openExhibitor(name: String): ExhibitorDetailsActivity {
        val (screen, list) = openExhibitors()
        // The row index is the name's position in names, so rows and names must follow the same
        // order.
        rows(list)[names(list).indexOf(name)].performClick()
        return nextScreen(screen) as ExhibitorDetailsActivity
    }

    @Test
    fun exhibitorsAreListedSearchedAndOpened() {
        val (screen, list) = openExhibitors()
        // The list keeps the order in which the server sends the exhibitors.
        assertEquals(listOf("Medivue Optics", "Clipsure", "NutriGest Laboratoires"), names(list))
        // A lower-case, accented query finds the first exhibitor, whose name has neither, so the
        // search ignores both case and accents.
        screen.findViewById<EditText>(R.id.searchEditText)!!.setText("médivue")
        screen.findViewById<View>(R.id.submitButton)!!.performClick()
        assertEquals(listOf("Medivue Optics"), names(list))
        // Clearing the search brings back the full list; the wait allows time for it to be
        // rebuilt.
        screen.findViewById<View>(R.id.clearButton)!!.performClick()
        await { names(list).takeIf { it.size == 3 } }

        rows(list)[names(list).indexOf("NutriGest Laboratoires")].performClick()
        val details = nextScreen(screen) as ExhibitorDetailsActivity
        assertEquals("NutriGest Laboratoires", details.findViewById<TextView>(R.id.textViewTitle)!!.text.toString())
    }

    @Test
    fun theListFollowsASyncOfChangedExhibitors() {
        val (_, list) = openExhibitors()
        // the event publishes a new version of its exhibitors
        eventData.getAsJsonArray("exhibitors")[1].asJsonObject.addProperty("Firm", "Clipsure Medical")
        // The exhibitors' version is raised together with the data, as the event would publish a
        // change.
        eventData.getAsJsonObject("versions").addProperty("Exhibitors", "2021-06-12.1")
        // Runs the main sync service directly on the test thread.
        Robolectric.buildService(MainSyncService::class.java).create().get().onHandleWork(Intent())
        // The open list shows the stored change without being reopened.
        assertEquals(listOf("Medivue Optics", "Clipsure Medical", "NutriGest Laboratoires"), await { names(list).takeIf { "Clipsure Medical" in it } })
    }

    @Test
    fun theFooterImageFromTheSettingsOpensItsLink() {
        // A sign-in is needed, since the link carries the stored hash.
        signIn()
        val (screen, _) = openExhibitors()
        val footer = screen.findViewById<ImageView>(R.id.imageViewFooter)!!
        // Waits until the footer is visible and holds a loaded bitmap.
        await { footer.takeIf { it.isShown && it.drawable is BitmapDrawable } }
        footer.performClick()
        val link = await { shadowOf(screen).nextStartedActivity }
        // The messaging token is expected as the device ID at the end of the link.
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(Intent.ACTION_VIEW, link.action)
        // Only the start and end of the link are checked; the page value between them is not.
        assertTrue(link.dataString!!, link.dataString!!.startsWith("https://www.example.org/jfe2021/sponsors?e=1287&mobilehash=$SIGN_HASH&page="))
        assertTrue(link.dataString!!.endsWith("&device=android&deviceID=$token"))
    }

    @Test
    fun exhibitorDetailsShowTheRowsThatHaveValues() {
        val details = openExhibitor("Medivue Optics")
        // Waits for the header bitmap so the picture shows it.
        await { details.findViewById<ImageView>(R.id.imageViewHeader)!!.drawable as? BitmapDrawable }
        snapshot(details, "exhibitor-details")
        // The address appears as one text joined from its lines.
        assertTrue(texts(details).containsAll(listOf("Medivue Optics", "Gold sponsor", "A12", "https://www.example.com/medivue",
                "contact@medivue.example.com", "+33 1 99 00 12 34", "14 rue des Tanneurs Bâtiment C 69002 Lyon France",
                "Video endoscopes, processors and image enhancement software.")))
    }

    @Test
    fun emptyRowsAreHiddenAndAStandWithoutAPointOpensNoPlan() {
        // The second exhibitor has values only for its firm and stand.
        val details = openExhibitor("Clipsure")
        val shown = { id: Int -> details.findViewById<View>(id)!!.isShown }
        // The booleans follow the ids in order: firm, stand, website, email, phone, address,
        // about.
        assertEquals(listOf(true, true, false, false, false, false, false),
                listOf(R.id.layoutFirm, R.id.layoutStand, R.id.layoutWebsite, R.id.layoutEmail, R.id.layoutPhone, R.id.layoutAddress, R.id.layoutAbout).map(shown))
        val stand = details.findViewById<TextView>(R.id.textViewStand)!!
        // compoundDrawables[0] is the left drawable; the stand keeps its icon but gets no click
        // listener, since it has no point on the plan.
        assertNotNull(stand.compoundDrawables[0])
        assertFalse(stand.hasOnClickListeners())
    }

    @Test
    fun anAddressWithoutASecondLineShowsItsOtherLines() {
        // the event sends NutriGest's address without its second line
        eventData.getAsJsonArray("exhibitors")[2].asJsonObject.remove("AddressLine2")
        val details = openExhibitor("NutriGest Laboratoires")
        // The remaining lines are joined with single spaces and leave no gap where the second line
        // was.
        assertEquals("2 avenue du Parc 38000 Grenoble France", details.findViewById<TextView>(R.id.textViewAddress)!!.text.toString())
    }

    @Test
    fun exhibitorMyVisitNoteAndRatingAreSavedAndSentAndThePageShared() {
        signIn()
        val details = openExhibitor("NutriGest Laboratoires")
        val button = { id: Int -> details.findViewById<View>(id)!! }

        // Each action is checked through what it sends, keyed by exhibitor id 3 as a string.
        button(R.id.buttonMyVisits).performClick()
        await { server.callbacks().firstOrNull { it["exhibitor"] == "3" && it["myvisit"] == "1" } }
        button(R.id.buttonNotes).performClick()
        // Fills the dialog's only EditText, then confirms the dialog.
        confirmDialog { views(it.window!!.decorView).filterIsInstance<EditText>().single().setText("samples for the ward") }
        await { server.callbacks().firstOrNull { it["exhibitor"] == "3" && it["note"] == "samples for the ward" } }
        button(R.id.buttonEvaluate).performClick()
        confirmDialog {
            // A rating of 3 stars arrives as "3" in the evaluation.
            it.findViewById<RatingBar>(R.id.ratingBar)!!.rating = 3f
            it.findViewById<EditText>(R.id.editTextComment)!!.setText("helpful")
        }
        await { server.evaluations().firstOrNull { it["type"] == "exhibitor" && it["id"] == "3" && it["eval"] == "3" && it["comments"] == "helpful" } }

        // All three buttons end up activated once their values are saved.
        await { listOf(R.id.buttonMyVisits, R.id.buttonNotes, R.id.buttonEvaluate).takeIf { ids -> ids.all { button(it).isActivated } } }
        val stored = Realm.getDefaultInstance().where(Exhibitor::class.java).equalTo("id", 3).findFirst()!!
        // The stored exhibitor keeps the visit, the note, the rating and the comment.
        assertEquals(listOf(true, "samples for the ward", 3, "helpful"), listOf(stored.favorite, stored.note, stored.rating, stored.comment))

        details.detailBinding.imageViewActionBarAction.performClick()
        // Read without await, so the share is expected to start at once, wrapped in a chooser
        // whose EXTRA_INTENT is a send intent.
        val share = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }
}
