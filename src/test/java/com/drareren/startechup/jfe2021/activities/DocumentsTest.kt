/*
 * Checks the documents tile and the viewer it leads to. homeWithDocuments runs the document sync
 * service directly and waits for DocumentItem rows. documentList and tapRow then open the list and
 * a row's viewer, while cached and storedDate inspect the PDF under the cache directory and the
 * date the item records. The tests cover a first download, reuse of the cache, a new download
 * after the stored date changes, a failed download, and the tile with no sign-in or with a single
 * document.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.snapshot
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.repository.local.model.DocumentItem
import com.drareren.startechup.jfe2021.services.sync.DocumentSyncService
import com.github.barteksc.pdfviewer.PDFView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class DocumentsTest : FromHome() {

    /** The document sync that home schedules for a signed-in attendee, run as the system runs the job. */
    private fun syncDocuments() = Robolectric.buildService(DocumentSyncService::class.java).create().get().onHandleWork(Intent())

    /** Home with its tiles shown, once its document sync has run. */
    private fun homeWithDocuments(): MainActivity {
        val home = home()
        tile(home, "My documents")
        syncDocuments()
        // Returns only once at least one document is stored, so the list never opens empty.
        await { Realm.getDefaultInstance().where(DocumentItem::class.java).findAll().takeIf { it.isNotEmpty() } }
        return home
    }

    private fun documentList(home: MainActivity): DocumentListActivity {
        tapTile(home, "My documents")
        return nextScreen(home) as DocumentListActivity
    }

    /**
     * The list's RecyclerView, where rows are looked up by adapter position.
     */
    private fun rows(list: DocumentListActivity): RecyclerView = list.findViewById(R.id.recyclerViewDocuments)!!

    private fun tapRow(list: DocumentListActivity, position: Int): DocumentActivity {
        // Waits until the row is bound, since findViewHolderForAdapterPosition gives null before
        // layout.
        await { rows(list).findViewHolderForAdapterPosition(position) }.itemView.performClick()
        return nextScreen(list) as DocumentActivity
    }

    /**
     * The page count becomes positive only once the PDF is loaded in the view.
     */
    private fun shownPages(viewer: DocumentActivity) = await { viewer.findViewById<PDFView>(R.id.pdfView)!!.pageCount.takeIf { it > 0 } }

    private fun cached(name: String) = File(app.cacheDir, "documents/$name")

    /**
     * Null until a download of that item has completed, as the failure case asserts.
     */
    private fun storedDate(id: String) = Realm.getDefaultInstance().where(DocumentItem::class.java).equalTo("id", id).findFirst()!!.date

    @Test
    fun theDocumentsTileListsTheAttendeesDocumentsRefreshesAndOpensOne() {
        signIn()
        val list = documentList(homeWithDocuments())
        // Waits for the second document's title before checking all the texts.
        val titles = await { texts(list).takeIf { "Attendance certificate" in it } }
        assertTrue(titles.containsAll(listOf("My documents", "Registration confirmation", "Attendance certificate")))
        snapshot(list, "documents-list")

        // the user pulls the list down: the layout hands the pull to its refresh listener
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshDocuments)!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // false is turned into null, so the wait lasts until refreshing has stopped.
        await { (!swipe.isRefreshing).takeIf { it } }
        assertEquals(2, rows(list).adapter!!.itemCount)

        // Row 1 is the second document; the viewer receives its title and item as extras.
        val viewer = tapRow(list, 1)
        assertEquals("Attendance certificate", viewer.intent.getStringExtra("key-title"))
        assertEquals("d2", viewer.intent.getParcelableExtra<DocumentItem>("key-doc")!!.id)
    }

    @Test
    fun aDocumentIsDownloadedOnceAndShownFromTheCacheWhileItsDateHolds() {
        signIn()
        val list = documentList(homeWithDocuments())
        val viewer = tapRow(list, 0)
        // The first open of a document that is not cached shows the download title, spelt as the
        // app spells it.
        assertEquals("Downloding file ...", viewer.findViewById<TextView>(R.id.textViewDownloadTitle)!!.text.toString())
        assertEquals(1, shownPages(viewer))
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.linearDownloadProgress)!!.visibility)
        // The cached file starts with the PDF header, so a real PDF was written.
        assertTrue(cached("confirmation-10452.pdf").readText().startsWith("%PDF"))
        // The date is recorded once the download has finished.
        assertEquals("2021-06-02 10:15", await { storedDate("d1") })
        snapshot(viewer, "document-viewer")

        // Backdating the file to 1 000 ms makes any rewrite show up as a later time.
        cached("confirmation-10452.pdf").setLastModified(1_000)
        val again = tapRow(list, 0)
        assertEquals(1, shownPages(again))
        settle()
        // The unchanged time shows that the second open read the cache without downloading.
        assertEquals(1_000, cached("confirmation-10452.pdf").lastModified())
        // A cached open shows the generic progress text instead of a download title.
        assertEquals(app.getString(R.string.document_progress), again.findViewById<TextView>(R.id.textViewDownloadTitle)!!.text.toString())
    }

    @Test
    fun aChangedDocumentIsDownloadedAgainAndAFailedDownloadRecordsNothing() {
        signIn()
        val list = documentList(homeWithDocuments())
        tapRow(list, 0).let { shownPages(it) }
        await { storedDate("d1") }
        // Backdating the stored date makes it differ from the server's, and the next open
        // downloads the document again.
        Realm.getDefaultInstance().executeTransaction { it.where(DocumentItem::class.java).equalTo("id", "d1").findFirst()!!.date = "2021-05-01 08:00" }
        cached("confirmation-10452.pdf").setLastModified(1_000)

        val updated = tapRow(list, 0)
        assertEquals("Updating file ...", updated.findViewById<TextView>(R.id.textViewDownloadTitle)!!.text.toString())
        assertEquals(1, shownPages(updated))
        // The later modification time shows the file was rewritten.
        assertTrue(cached("confirmation-10452.pdf").lastModified() > 1_000)
        // After the new download the stored date is the server's date again.
        assertEquals("2021-06-02 10:15", await { storedDate("d1").takeIf { it != "2021-05-01 08:00" } })

        // With the server stopped, the second document's download cannot complete.
        server.stop()
        val failed = tapRow(list, 1)
        // Progress is hidden once the attempt ends.
        await { (failed.findViewById<View>(R.id.linearDownloadProgress)!!.visibility == View.GONE).takeIf { it } }
        settle()
        assertEquals(0, failed.findViewById<PDFView>(R.id.pdfView)!!.pageCount)
        // A failed download leaves no file and stores no date.
        assertFalse(cached("certificate-10452.pdf").exists())
        assertNull(storedDate("d2"))
    }

    @Test
    fun theDocumentsTileNeedsASignInAndOpensASingleDocumentDirectly() {
        val home = home()
        tapTile(home, "My documents")
        // Without a sign-in the tile shows a toast and starts no screen.
        assertEquals(app.getString(R.string.login_required), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)

        // Signs in a second attendee, for whom the server holds a single document.
        prefs.saveLoginData(10518, "Jonas", "Verbeke", "jonas.verbeke@example.org", "en-GB", "e52b90d13c7f48a6b8d4f1a2c6e9037d", null)
        syncDocuments()
        await { Realm.getDefaultInstance().where(DocumentItem::class.java).findFirst() }
        tapTile(home, "My documents")
        // With one document, the tile opens the viewer directly and skips the list.
        val viewer = nextScreen(home) as DocumentActivity
        assertEquals("Registration confirmation", viewer.intent.getStringExtra("key-title"))
        assertEquals(1, shownPages(viewer))
        // The cached file name carries the signed-in attendee's id, as it did for the first
        // attendee.
        assertTrue(cached("confirmation-10518.pdf").exists())
    }
}
