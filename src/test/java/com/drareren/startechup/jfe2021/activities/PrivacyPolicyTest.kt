/*
 * Drives a first launch from the splash screen, with camera and storage already granted, to the
 * privacy-policy screen. It checks that the policy text is loaded into a web view that stays
 * hidden until the arrow expands it. Accepting with the box unticked neither moves on nor stores a
 * GDPR value. Ticking it and then accepting opens home and finishes the policy screen. A second
 * launch from splash then goes through ThirdSplashActivity straight to home.
 */
package com.drareren.startechup.jfe2021.activities

import android.Manifest
import android.view.View
import android.webkit.WebView
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.AppTest
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.splash.SplashActivity
import com.drareren.startechup.jfe2021.activities.splash.ThirdSplashActivity
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrivacyPolicyTest : AppTest() {

    @Test
    fun thePolicyIsShownAndOnlyATickedAcceptStoresConsentWhichTheNextLaunchReads() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val policy = nextScreen(nextScreen(launch(SplashActivity::class.java))) as GDPRActivity
        val web = policy.find<WebView>(R.id.privacyContent)
        // The takeIf turns the loaded data into null until it holds the policy's own wording, so
        // only the policy page itself is taken.
        val html = await { shadowOf(web).lastLoadDataWithBaseURL?.data?.takeIf { it.contains("organising committee") } }
        assertTrue(html.contains("privacy@example.org"))
        assertFalse(web.isShown)
        policy.find<View>(R.id.expandArrow).performClick()
        assertTrue(web.isShown)

        policy.find<View>(R.id.buttonAccept).performClick()
        settle()
        assertNull(shadowOf(policy).nextStartedActivity)
        assertNull(prefs.get<String>(PreferenceStore.IntField.GDPR))

        policy.find<View>(R.id.privacyCheck).performClick()
        policy.find<View>(R.id.buttonAccept).performClick()
        assertTrue(nextScreen(policy) is MainActivity)
        assertTrue(policy.isFinishing)

        val second = nextScreen(launch(SplashActivity::class.java)) as ThirdSplashActivity
        assertTrue(nextScreen(second) is MainActivity)
    }
}
