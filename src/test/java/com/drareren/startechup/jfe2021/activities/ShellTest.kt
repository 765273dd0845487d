/*
 * Tests the parts shared by the app's screens: the action bar's sign-in label, the connectivity
 * toast, the bottom navigation bar, and the notification bell with its unread counter. Each test
 * starts from home(), which launches the home screen with the privacy policy accepted. Screens
 * opened by a click are read with nextScreen. The bell test first runs the sync jobs that home's
 * launch enqueued, so exhibitors and messages are stored.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.details.ExhibitorDetailsActivity
import com.drareren.startechup.jfe2021.activities.splash.ThirdSplashActivity
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.local.model.Message
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ShellTest : HomeScreenTest() {

    @Test
    fun theUsersNameOffersSignOutWhichClearsTheSessionAndShowsTheSecondSplash() {
        signIn()
        val home = home()
        home.find<View>(R.id.textViewActionBarLogin).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The sign-out question names the signed-in user.
        assertEquals("Sign out Camille Marchetti?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(nextScreen(home) is ThirdSplashActivity)
        // Confirming opens the second splash, removes the stored sign-in hash and finishes home.
        assertNull(prefs.get<String>(PreferenceStore.HashField.SIGNHASH))
        assertTrue(home.isFinishing)

        val guest = home()
        // Once signed out, the same label reads Log in and opens the splash.
        assertEquals("Log in", guest.find<TextView>(R.id.textViewActionBarLogin).text.toString())
        guest.find<View>(R.id.textViewActionBarLogin).performClick()
        assertTrue(nextScreen(guest) is ThirdSplashActivity)
    }

    @Test
    fun onlyTheScreensStillOpenSayTheConnectionIsBack() {
        val home = home()
        home.tap("Speakers")
        val speakers = Robolectric.buildActivity(FacultyActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        // The speakers screen goes through pause, stop and destroy, so only home is still open
        // when the broadcast arrives.
        speakers.pause().stop().destroy()
        // Reset so that the count below holds only toasts shown for this broadcast.
        ShadowToast.reset()
        // sendBroadcastSync delivers to the registered receivers before returning, so any toast
        // already exists.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("connectivity"))
        // One toast: home answers, and the destroyed speakers screen does not.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Connected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theBottomBarOpensHomeSpeakersMyVisitsExhibitorsAndProgramme() {
        val home = home()
        home.tap("Speakers")
        val speakers = nextScreen(home)
        val buttons = listOf(R.id.buttonBottomNavHome, R.id.buttonBottomNavSpeaker, R.id.buttonBottomNavMyVisits,
                R.id.buttonBottomNavExhibitors, R.id.buttonBottomNavPrograms).map { speakers.find<TextView>(it) }
        // The my-visits button is labelled Agenda.
        await { buttons.map { it.text.toString() }.takeIf { it == listOf("Home", "Speakers", "Agenda", "Exhibitors", "Programme") } }
        val opened = buttons.map {
            it.performClick()
            // Each click's screen is recorded as its class name and key-title extra; home has no
            // title, so its pair holds null.
            nextScreen(speakers).let { screen -> screen.javaClass.simpleName to screen.intent.getStringExtra("key-title") }
        }
        assertEquals(listOf("MainActivity" to null, "FacultyActivity" to "Speakers", "MyVisitsActivity" to "Agenda",
                "ExhibitorActivity" to "Exhibitors", "ProgramActivity" to "Programme"), opened)
    }

    @Test
    fun theBellOpensTheMessagesNewestFirstWhichMarksThemReadSoTheCounterGoes() {
        val home = home()
        // Runs the syncs home enqueued, filling the store that the exhibitor search reads.
        runEnqueuedSyncs(app)
        await { repo.searchExhibitors("medivue").firstOrNull() }
        home.find<EditText>(R.id.searchEditText).setText("medivue")
        await { texts(home).takeIf { "Medivue Optics" in it } }
        home.tap("Medivue Optics")
        val details = nextScreen(home) as ExhibitorDetailsActivity
        val counter = details.find<TextView>(R.id.textViewActionBarNotificationCounter)
        // The counter shows 2 while messages are still unread.
        await { counter.takeIf { it.isShown && it.text.toString() == "2" } }

        details.find<View>(R.id.imageViewActionBarNotification).performClick()
        val messages = nextScreen(details) as MessagesActivity
        val list = messages.find<RecyclerView>(R.id.recyclerViewMessages)
        // Four texts are expected; the checks at 0 and 2 fix the order of the messages.
        val shown = await { texts(list).takeIf { it.size == 4 } }
        assertTrue(shown[0].startsWith("The haemostasis workshop"))
        assertTrue(shown[2].startsWith("Welcome to JFE 2021"))
        await { counter.takeIf { !it.isShown } }
        // Opening the list marks every stored message read, and the counter hides.
        assertTrue(Realm.getDefaultInstance().where(Message::class.java).findAll().all { it.isRead })

        val refresh = messages.find<SwipeRefreshLayout>(R.id.swipeRefreshMessages)
        // The private listener is fetched by reflection, so a refresh can start without a swipe
        // gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        assertFalse(refresh.isRefreshing)
        // After refreshing, the spinner stops, the list is unchanged and the counter stays hidden.
        assertEquals(shown, texts(list))
        assertFalse(counter.isShown)
    }
}
