package com.drareren.startechup.jfe2021.activities

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drareren.startechup.jfe2021.AppTest
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Jobs the user starts from a home tile: home as the app opens it once the privacy policy is accepted,
 * the tile tapped by its title, and a PNG of each screen reached under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class FromHome : AppTest() {

    protected fun home(): MainActivity {
        prefs.markAccepted("gdpr")
        return launch(MainActivity::class.java)
    }

    /** The home tile titled [title], once the tiles are shown. */
    protected fun tile(home: MainActivity, title: String): View =
            await { find(home.window.decorView) { it is TextView && it.text.toString() == title } }.parent as View

    protected fun tapTile(home: MainActivity, title: String) = tile(home, title).performClick()

    protected fun find(view: View, test: (View) -> Boolean): View? = if (test(view)) view else
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), test) } }

    /** The texts of the views shown on [activity]'s screen. */
    protected fun shownTexts(activity: Activity): List<String> = texts(activity.window.decorView)

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun snapshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens/$name.png").apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
