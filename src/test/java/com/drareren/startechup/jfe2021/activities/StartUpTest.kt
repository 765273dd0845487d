/*
 * Drives the start-up flow end to end under Robolectric: the splash screen, the runtime request
 * for camera and external storage, the downloaded second splash, the privacy-policy screen and
 * finally home. Each test first sets up its starting state: granted permissions, an accepted
 * policy, a signed-in attendee, edited event data or a stopped server. It then launches
 * SplashActivity and follows the started activities with nextScreen. Robolectric's
 * nextStartedActivity removes the intent it returns, so reading it a second time and getting null
 * shows that exactly one activity was started.
 */
package com.drareren.startechup.jfe2021.activities

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.AppTest
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.splash.SplashActivity
import com.drareren.startechup.jfe2021.activities.splash.ThirdSplashActivity
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.local.model.Settings
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartUpTest : AppTest() {

    @Test
    fun theAppStartsFromItsLauncherAndReachesHomeOnceThePolicyIsAccepted() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        var screen: Activity = launch(SplashActivity::class.java)
        // How many splash screens come before the policy depends on what was downloaded. The loop
        // therefore walks screens until the privacy-policy screen appears instead of counting
        // them.
        while (screen !is GDPRActivity) screen = nextScreen(screen)
        // Ticks the privacy box first and only then presses accept; the screen that follows must
        // be home.
        screen.findViewById<View>(R.id.privacyCheck)!!.performClick()
        screen.findViewById<View>(R.id.buttonAccept)!!.performClick()
        val home = nextScreen(screen) as MainActivity
        // The expected tile titles are read from the stored Settings rather than written into the
        // test. The await keeps polling until the first Settings row and its items exist, because
        // the row may not be stored yet when home opens.
        val tiles = await { Realm.getDefaultInstance().where(Settings::class.java).findFirst()?.items }.map { it.title }
        // Waits until every stored tile title is among the texts on screen; takeIf yields null
        // until then, which keeps the await polling.
        val shown = await { texts(home.window.decorView).takeIf { it.containsAll(tiles) } }
        assertTrue(shown.containsAll(listOf("Programme", "Speakers", "Exhibitors")))
    }

    @Test
    fun aSignedInAttendeeIsAskedForThePermissionsThenSeesTheDownloadedSplashThenHome() {
        prefs.markAccepted("gdpr")
        signIn()
        val splash = launch(SplashActivity::class.java)
        // No permission was granted beforehand, so as soon as it starts the splash asks for both,
        // in this order.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                shadowOf(splash).lastRequestedPermission.requestedPermissions.toList())
        settle()
        // Robolectric records the system permission prompt as a started activity with this action.
        // The null check that follows shows nothing else was started while the answer is pending.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).nextStartedActivity.action)
        assertNull(shadowOf(splash).nextStartedActivity)
        // The grants are set on the shadow application before the result is delivered. Any check
        // of the granted state that the splash makes while handling the result therefore sees
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        splash.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // With both permissions granted, the splash moves on to the second splash. That screen
        // receives the downloaded splash's background colour as an intent extra, and the splash
        // date is kept in preferences.
        val second = nextScreen(splash) as ThirdSplashActivity
        assertEquals("#0B3D5C", second.intent.getStringExtra("key-bitmap-background"))
        assertEquals("2021-06-01 09:30", prefs.get<String>(PreferenceStore.StringField.DATE))
        assertTrue(nextScreen(second) is MainActivity)
    }

    @Test
    fun aDeniedPermissionIsExplainedAndAskedAgainBeforeTheAppGoesOn() {
        val splash = launch(SplashActivity::class.java)
        // Nothing is granted on the application here. The result reports camera denied and storage
        // granted, which must lead to an explanation dialog rather than the next screen.
        splash.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        settle()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).nextStartedActivity.action)
        assertNull(shadowOf(splash).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Permission is required in order this feature work.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Only storage is really granted before the dialog is confirmed, so the new request must
        // list just the camera permission that is still missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(splash).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun anUnreadableSplashColourLeavesTheSplashesTheirOwnBackground() {
        // Empties the colour in the splash data the server serves. The second splash must then
        // receive an empty extra and still lead on to home.
        eventData["splash"].asJsonObject.addProperty("BackgroundColor", "")
        prefs.markAccepted("gdpr")
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val second = nextScreen(launch(SplashActivity::class.java)) as ThirdSplashActivity
        assertEquals("", second.intent.getStringExtra("key-bitmap-background"))
        assertTrue(nextScreen(second) is MainActivity)
    }

    @Test
    fun aFailedSplashDownloadWithNothingCachedGoesStraightToThePrivacyPolicy() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        // With the server down the splash cannot be downloaded, and no earlier download is stored.
        // The flow therefore skips the second splash and opens the privacy policy.
        server.stop()
        assertTrue(nextScreen(launch(SplashActivity::class.java)) is GDPRActivity)
    }
}
