/*
 * Sets up the base for the app's Robolectric tests and the helpers they share. Before each test a
 * local event API server starts and its URL becomes the API host property; the repository's static
 * instance is cleared and the Realm store is emptied. After each test the property is cleared, the
 * server is stopped, the repository's disk and network executors are shut down and the broadcast
 * manager's instance is dropped. Subclasses open screens with launch or nextScreen, wait with
 * await while the main looper's clock runs on, and shape state with eventData and signIn. settle
 * and snapshot are top-level and also serve AppStart.
 */
package com.drareren.startechup.jfe2021

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.drareren.startechup.jfe2021.activities.CameraActivity
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.MusicRepository
import com.google.gson.JsonObject
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.engine.CameraEngine
import com.otaliastudios.cameraview.size.Size
import eventserver.EventApiServer
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs the app under Robolectric against a fresh event API stand-in, as a new start of the app would:
 * an empty store, no repository yet, the API setting pointing at the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: EventApiServer

    /**
     * Read on every access rather than kept, so it is always the current test's application.
     */
    protected val app: K4App
        get() = RuntimeEnvironment.getApplication() as K4App

    /**
     * Read through the app on each access, so it is whatever repository the app holds at that
     * moment.
     */
    protected val repo: MusicRepository
        get() = app.repository

    protected val prefs: PreferenceStore
        get() = PreferenceStore.getInstance(app)

    @Before
    fun startServer() {
        server = EventApiServer.start(0)
        System.setProperty("k4e.api.host", server.url())
        // Clears the private static instance field by reflection, so a repository from an earlier
        // test is not reused.
        MusicRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Deletes every Realm object, so no rows from an earlier test remain.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
    }

    @After
    fun stopServer() {
        System.clearProperty("k4e.api.host")
        server.stop()
        // the app's background work ends with the test, so none of it reaches the next one
        (MusicRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as MusicRepository?)
                ?.executors?.let { listOf(it.diskIO(), it.networkIO()) }
                ?.forEach { (it as ExecutorService).run { shutdownNow(); awaitTermination(10, TimeUnit.SECONDS) } }
        // and the screens of this test hear no broadcast of the next one
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** The stand-in's event data, which a test changes as the event's organisers would. */
    protected val eventData: JsonObject
        get() = EventApiServer::class.java.getDeclaredField("data").apply { isAccessible = true }.get(server) as JsonObject

    /** Stores the first attendee's login as the login screen does. */
    protected fun signIn() {
        // Stores SIGN_HASH as the login hash; other tests later expect it in links the app builds.
        prefs.saveLoginData(10452, "Camille", "Marchetti", "camille@example.org", "fr-FR", SIGN_HASH, null)
    }

    /**
     * Runs the main looper, its clock going on, until [value] gives something (the app works on
     * background threads and timers).
     */
    protected fun <T> await(value: () -> T?): T {
        // The 30 s bound is real time. Each round moves the looper clock 50 ms, so a 1 s timer
        // fires after about 20 rounds.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The check runs after idling, so it sees the work that round posted. Null keeps
            // waiting, and any non-null value, even false, returns it; that is why callers turn a
            // Boolean into null with takeIf { it }.
            value()?.let { return it }
            Thread.sleep(5)
        }
        // Throwing AssertionError fails the test instead of leaving it hanging.
        throw AssertionError("timed out")
    }

    /** Opens a screen as the app does, visible and resumed. */
    protected fun <T : Activity> launch(screen: Class<T>, intent: Intent = Intent(app, screen)): T =
            Robolectric.buildActivity(screen, intent).setup().get()

    /** The screen that [from] opens next, once it has opened it, made visible as the app would. */
    protected fun nextScreen(from: Activity): Activity {
        // await takes the started intent off the shadow, so a second call on the same screen waits
        // for a second start.
        val intent = await { shadowOf(from).nextStartedActivity }
        // The class comes from the intent's component, and the same intent carries the extras to
        // the new screen.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                .setup().get()
    }

    /**
     * Taps capture; the camera (a device, not opened here) then hands the view the picture it took, as
     * its engine does: a 40x30 JPEG.
     */
    protected fun capture(screen: CameraActivity) {
        // Capture is tapped before the picture is handed over, in the same order a real engine
        // reports.
        screen.findViewById<View>(R.id.buttonCapture)!!.performClick()
        val jpeg = ByteArrayOutputStream().also {
            // A 40x30 bitmap in one colour, compressed at JPEG quality 90, gives real JPEG bytes
            // that can be decoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(242, 165, 65)) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // The Stub constructor is reached by reflection and made accessible; its size and format
        // match the bytes.
        val picture = PictureResult.Stub::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance().apply {
            data = jpeg
            size = Size(40, 30)
            format = PictureFormat.JPEG
            facing = Facing.FRONT
        }
        val camera = screen.findViewById<CameraView>(R.id.camera)!!
        // The view's private engine callback is the path pictures take from the engine, so
        // dispatching there reaches the screen's listeners as a real capture would.
        val engineCallback = CameraView::class.java.getDeclaredField("mCameraCallbacks").apply { isAccessible = true }.get(camera)
        (engineCallback as CameraEngine.Callback).dispatchOnPictureTaken(picture)
        // Returns only once the preview view is visible, that is, once the screen has handled the
        // picture.
        await { screen.findViewById<View>(R.id.cameraPreview)!!.takeIf { it.visibility == View.VISIBLE } }
    }

    companion object {
        /**
         * The hash that signIn stores and that links are expected to carry back.
         */
        const val SIGN_HASH = "7c1e4a9b2f6d4e08a5c3b1d9e0f27a64"
    }
}

/** Lets the app's background work and timers run for a while. */
fun settle(millis: Long = 1_000) {
    // The bound is in real time. With the default 1 000 ms and 5 ms sleeps there are up to about
    // 200 rounds, so the app's clock can run about 10 s ahead.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/** Writes a picture of [activity]'s screen, once its loads have settled, to target/screens/[name].png. */
fun snapshot(activity: Activity, name: String): File {
    settle(500)
    val view = activity.window.decorView
    // coerceAtLeast(1) is needed because createBitmap rejects a zero width or height, which a
    // window not yet laid out would have.
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // mkdirs creates the screens folder on first use; the path is relative to the working
    // directory.
    val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
