package com.drareren.startechup.jfe2021

import android.os.Looper
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.MusicRepository
import eventserver.EventApiServer
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app under Robolectric against a fresh event API stand-in, as a new start of the app would:
 * an empty store, no repository yet, the API setting pointing at the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: EventApiServer

    protected val app: K4App
        get() = RuntimeEnvironment.getApplication() as K4App

    protected val repo: MusicRepository
        get() = app.repository

    protected val prefs: PreferenceStore
        get() = PreferenceStore.getInstance(app)

    @Before
    fun startServer() {
        server = EventApiServer.start(0)
        System.setProperty("k4e.api.host", server.url())
        MusicRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
    }

    @After
    fun stopServer() {
        System.clearProperty("k4e.api.host")
        server.stop()
    }

    /** Stores the first attendee's login as the login screen does. */
    protected fun signIn() {
        prefs.saveLoginData(10452, "Camille", "Marchetti", "camille@example.org", "fr-FR", SIGN_HASH, null)
    }

    /** Runs the main looper until [value] gives something (the app works on background threads). */
    protected fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    companion object {
        const val SIGN_HASH = "7c1e4a9b2f6d4e08a5c3b1d9e0f27a64"
    }
}
