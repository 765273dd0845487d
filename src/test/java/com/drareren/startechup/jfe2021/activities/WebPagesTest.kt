/*
 * Tests the in-app web viewer and the badge scanner, reached from home tiles and the home button.
 * Each test checks the URL the viewer's WebView last loaded under Robolectric. That URL carries
 * the tile's address, the attendee's sign hash, the page title with spaces turned into plus signs,
 * the platform and the Firebase messaging token as device id. Page loads and link taps are
 * simulated by calling the WebView client the screen installed. The scanner is fed decoded results
 * through its handler, so no real page loads and no camera is used.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.snapshot
import com.drareren.startechup.jfe2021.R
import com.google.firebase.messaging.FirebaseMessaging
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebPagesTest : FromHome() {

    /**
     * The getter asks FirebaseMessaging for the token on every read and waits for the task's
     * result; every expected URL ends with it.
     */
    private val token get() = await { FirebaseMessaging.getInstance().token.result }

    private fun webView(viewer: WebViewerActivity): WebView = viewer.findViewById(R.id.webView)!!

    private fun spinner(viewer: WebViewerActivity): SwipeRefreshLayout = viewer.findViewById(R.id.swipeRefreshWebViewer)!!

    /**
     * A minimal request like the one a user's tap on a main-frame link produces, for handing to
     * shouldOverrideUrlLoading.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The QR screen the Scan tile opens, its scanner shown, and the handler the screen gave the scanner. */
    private fun scanner(home: MainActivity): Pair<QRReaderActivity, ZXingScannerView.ResultHandler> {
        tapTile(home, "Scan a badge")
        val reader = nextScreen(home) as QRReaderActivity
        // The scanner view is the first child of its container; isShown checks that it is really
        // on screen.
        val scanner = reader.findViewById<ViewGroup>(R.id.scannerContainer)!!.getChildAt(0) as ZXingScannerView
        assertTrue(scanner.isShown)
        // The result handler is private to the scanner view, so it is read by reflection. Calling
        // it directly stands in for a decoded camera frame.
        val handler = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }.get(scanner)
        return reader to handler as ZXingScannerView.ResultHandler
    }

    @Test
    fun aTileOpensItsPageWithTheAttendeesHashAndTheSpinnerStopsWhenItIsLoaded() {
        signIn()
        val home = home()
        tapTile(home, "Practical information")
        val viewer = nextScreen(home) as WebViewerActivity
        val url = "https://www.example.org/jfe2021/practical&mobilehash=$SIGN_HASH&page=Practical+information&device=android&deviceID=$token"
        assertEquals(url, shadowOf(webView(viewer)).lastLoadedUrl)
        assertTrue(texts(viewer).contains("Practical information"))
        // The spinner runs while the page loads.
        assertTrue(spinner(viewer).isRefreshing)

        // Simulates the end of loading by calling the client's onPageFinished; the spinner must
        // then stop.
        shadowOf(webView(viewer)).webViewClient.onPageFinished(webView(viewer), url)
        assertFalse(spinner(viewer).isRefreshing)
    }

    @Test
    fun anExternalTileWithoutATitleOpensItsSiteInTheBrowser() {
        // Removes the title from the first external-URL tile in the served settings before home
        // loads them.
        eventData["settings"].asJsonObject["Items"].asJsonArray.map { it.asJsonObject }
                .first { it["Type"].asString == "ExternalWebUrl" }.remove("Title")
        val home = home()
        tile(home, "Practical information")
        val table = home.findViewById<ViewGroup>(R.id.tableLayoutHome)!!
        (table.getChildAt(table.childCount - 1) as ViewGroup).getChildAt(1).performClick()
        val browser = await { shadowOf(home).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // No one is signed in and the tile has no title, so the hash and page parameters in the
        // browser's URL are both empty.
        assertEquals("https://www.example.org/jfe2021&mobilehash=&page=&device=android&deviceID=$token", browser.dataString)
    }

    @Test
    fun theHomeButtonOpensItsPageUnderTheDefaultTitleAndOtherLinksLeaveTheViewer() {
        signIn()
        val home = home()
        tile(home, "Programme") // the buttons get their pages with the tiles
        // Waits until the button has a click listener before clicking it.
        await { home.findViewById<View>(R.id.primaryButton)!!.takeIf { it.hasOnClickListeners() } }.performClick()
        val viewer = nextScreen(home) as WebViewerActivity
        // Even with an attendee signed in, the home button's URL carries only the device
        // parameters. The viewer's title is the app's interact string.
        assertEquals("https://www.example.org/jfe2021/account&device=android&deviceID=$token", shadowOf(webView(viewer)).lastLoadedUrl)
        assertTrue(texts(viewer).contains(app.getString(R.string.interact)))

        val client = shadowOf(webView(viewer)).webViewClient
        // A web link returns false, so the WebView loads it itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView(viewer), link("https://www.example.org/jfe2021/hotels")))
        assertNull(shadowOf(viewer).nextStartedActivity)
        // A mail link returns true and is handed to another app as an ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(webView(viewer), link("mailto:info@example.org")))
        val mail = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto:info@example.org", mail.dataString)
    }

    @Test
    fun aScannedHttpsCodeOpensInTheWebViewer() {
        signIn()
        val home = home()
        val (reader, handler) = scanner(home)
        snapshot(reader, "qr-reader")

        // An https result opens the viewer on the scanned address plus the usual parameters, with
        // the scan page title. The reader then finishes.
        handler.handleResult(Result("https://www.example.org/badge?id=10518", null, null, BarcodeFormat.QR_CODE))
        val viewer = nextScreen(reader) as WebViewerActivity
        assertEquals("https://www.example.org/badge?id=10518&mobilehash=$SIGN_HASH&page=SCAN+QR+CODE&device=android&deviceID=$token",
                shadowOf(webView(viewer)).lastLoadedUrl)
        assertTrue(texts(viewer).contains("SCAN QR CODE"))
        assertTrue(reader.isFinishing)
    }

    @Test
    fun otherScannedTextIsIgnored() {
        val (reader, handler) = scanner(home())
        // The same address over plain http starts nothing.
        handler.handleResult(Result("http://www.example.org/badge?id=10518", null, null, BarcodeFormat.QR_CODE))
        settle()
        assertNull(shadowOf(reader).nextStartedActivity)
    }
}
