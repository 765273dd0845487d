/*
 * Checks the abstracts screen opened from its tile: the list, its search, and an abstract's detail
 * page. The detail page's web view content and its visit and note buttons are checked against the
 * stored abstract and against the callbacks the server received.
 */
package com.drareren.startechup.jfe2021.activities

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.details.AbstractDetailsActivity
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.ui.widgets.SearchView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AbstractsTest : ProgrammeScreens() {

    /**
     * Reads an abstract back from Realm by id; the !! throws if it is not stored.
     */
    private fun stored(id: Int) = Realm.getDefaultInstance().where(AbstractEntry::class.java).equalTo("id", id).findFirst()!!

    @Test
    fun theAbstractsTileListsTheAbstractsAndTheirSearchFindsOne() {
        val abstracts = openTile("Abstracts") as AbstractActivity
        val list = abstracts.findViewById<RecyclerView>(R.id.recyclerViewAbstracts)!!
        // Waits for the three abstracts to be loaded before the rows are read.
        await { list.adapter?.itemCount?.takeIf { it == 3 } }
        assertTrue(texts(list).containsAll(listOf("OC-01", "OC-02", "P-07")))
        val search = abstracts.findViewById<SearchView>(R.id.searchViewAbstracts)!!
        search.searchEditText.setText("sleeve")
        tap(abstracts.findViewById(R.id.submitButton)!!)
        // The count is read right after the tap, so the search is expected to narrow the list at
        // once to the one abstract whose title has the word.
        assertEquals(1, list.adapter!!.itemCount)
        tap(find(abstracts, "Vitamin status two years after endoscopic sleeve gastroplasty", inList = true))
        val details = nextScreen(abstracts)
        // The detail screen receives the tapped abstract as a parcelable extra, with the id stored
        // for that title.
        assertEquals(303, details.intent.getParcelableExtra<AbstractEntry>("key-abstractId")!!.id)
    }

    @Test
    fun anAbstractShowsItsLabelledValuesAndKeepsTheUsersVisitAndNote() {
        val abstracts = openTile("Abstracts")
        tap(find(abstracts, "Cold snare polypectomy of lesions under 10 mm: a prospective series", inList = true))
        val details = nextScreen(abstracts) as AbstractDetailsActivity
        // The page is the HTML the screen last loaded with a base URL; await holds until one has
        // been loaded.
        val page = await { shadowOf(details.findViewById<WebView>(R.id.webView)!!).lastLoadDataWithBaseURL?.data }
        listOf("OC-01", "Daniel Okafor", "<b>Authors</b><br/>Lucie Perrault", "<b>Affiliation</b><br/>Regional hospital endoscopy unit",
                "<b>Abstract</b><br/>Complete resection", "<b>Video</b><br/>https://www.example.org/jfe2021/video/oc-01")
                .forEach { assertTrue(it, page.contains(it)) }
        // a label whose value is empty is left out
        assertTrue(!page.contains("<b>Audio</b>") && !page.contains("<b>Comment</b>"))
        // Each button is tapped, then awaited until activated, before the next step.
        val visit = details.findViewById<View>(R.id.buttonMyVisits)!!
        tap(visit)
        await { details.findViewById<View>(R.id.buttonMyVisits)!!.takeIf { it.isActivated } }
        tap(details.findViewById(R.id.buttonNotes)!!)
        // The note dialog is the latest one shown; its first EditText takes the note before it is
        // confirmed.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().first().setText("Compare with hot snare")
        confirm()
        await { details.findViewById<View>(R.id.buttonNotes)!!.takeIf { it.isActivated } }
        // Both the visit and the note are kept on the stored abstract with id 301.
        assertTrue(stored(301).favorite)
        assertEquals("Compare with hot snare", stored(301).note)
        // Each action sends one callback for this abstract, with the id as a string; the wait ends
        // when exactly two have arrived.
        val sent = await { server.callbacks().filter { it["abstract"] == "301" }.takeIf { it.size == 2 } }
        assertTrue(sent.any { it["myvisit"] == "1" } && sent.any { it["note"] == "Compare with hot snare" })
    }
}
