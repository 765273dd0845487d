/*
 * Walks the app from its splash screen to the main screen under Robolectric. start() builds each
 * screen, lets it settle and writes its picture, then act() plays the user's part on that screen.
 * waitForNextScreen() then runs the looper until the screen starts another, and the intent it
 * started builds the next controller. The walk ends after 12 screens, on the main screen, or when
 * no screen follows in time. The API host property and the permissions are set before the first
 * screen is built, so they are in place for the app's first work.
 */
package com.drareren.startechup.jfe2021

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.EditText
import com.drareren.startechup.jfe2021.activities.GDPRActivity
import com.drareren.startechup.jfe2021.activities.LoginActivity
import com.drareren.startechup.jfe2021.activities.MainActivity
import com.drareren.startechup.jfe2021.activities.VerificationActivity
import com.drareren.startechup.jfe2021.activities.splash.SplashActivity
import eventserver.EventApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * The app's start (the README's start command): the event API stand-in, then the app from its launcher
 * on a phone with a SIM, following each screen the app opens and writing a PNG of each to target/screens/.
 * Where a screen waits for the user, the run plays the user: it grants the permissions, accepts the
 * privacy policy, leaves the SMS check for the password login and signs in as the first attendee.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val server = EventApiServer.start(0)
        // The server's URL is published as a system property before any screen exists.
        System.setProperty("k4e.api.host", server.url())
        val app = RuntimeEnvironment.getApplication()
        // Granted up front, so the app's permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)
        // Setting a line number on the telephony shadow gives the run a phone with a SIM number.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setLine1Number("+33639980142")
        // setup() runs create, start, postCreate, resume and visible, so the splash screen is live
        // before the loop begins.
        var screen: ActivityController<out Activity> = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Caps the walk at 12 screens; the step also numbers the pictures, starting at 01.
        for (step in 1..12) {
            val activity = screen.get()
            settle()
            val name = activity.javaClass.simpleName
            // A screen that finished itself while settling gets no picture, but it still goes
            // through act() and the wait for the screen it starts.
            if (!activity.isFinishing) {
                // "%02d-%s" gives names such as 03-LoginActivity, so the files sort in the order
                // the screens were visited.
                val png = snapshot(activity, "%02d-%s".format(step, name))
                println("screen $step: $name (${activity.title}) -> $png")
            }
            act(activity)
            // A null intent ends the walk; this happens on the main screen or when the wait runs
            // out.
            val next = waitForNextScreen(activity) ?: break
            // The next screen is built from the very intent the last one started, so its extras
            // reach it. The class comes from the intent's component, and the !! throws if that
            // component is not set.
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup()
        }
        server.stop()
    }

    /** The user's part on the screens that wait for one. */
    private fun act(activity: Activity) {
        // A finishing screen is left alone.
        if (activity.isFinishing) return
        when (activity) {
            is GDPRActivity -> {
                // Ticks the privacy check first, then taps accept.
                activity.findViewById<android.view.View>(R.id.privacyCheck)!!.performClick()
                activity.findViewById<android.view.View>(R.id.buttonAccept)!!.performClick()
            }
            is VerificationActivity -> activity.findViewById<android.view.View>(R.id.buttonCancel)!!.performClick()
            is LoginActivity -> {
                // Fills in the first attendee's username and password, then taps login.
                activity.findViewById<EditText>(R.id.editTextUsername)!!.setText("cmarchetti")
                activity.findViewById<EditText>(R.id.editTextPassword)!!.setText("Endo-2021!")
                activity.findViewById<android.view.View>(R.id.buttonLogin)!!.performClick()
            }
        }
    }

    /** Runs the app's timers and background work until it starts another screen, or gives up after a while. */
    private fun waitForNextScreen(activity: Activity): android.content.Intent? {
        // The main screen ends the walk at once, without waiting.
        if (activity is MainActivity) return null
        // Up to 300 rounds of 100 ms of looper time, about 30 s of app clock, before giving up.
        repeat(300) {
            // nextStartedActivity removes the intent it returns, so each started screen is picked
            // up once.
            shadowOf(activity).nextStartedActivity?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep lets background threads post their results to the main looper.
            Thread.sleep(10)
        }
        return null
    }

    /**
     * Inside this class this member takes precedence over the package-level settle. It runs 30
     * rounds of 50 ms, so 1.5 s of app clock, with 20 ms real sleeps for background threads.
     */
    private fun settle() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
