/*
 * Starts home-screen tests on a fixed 360×640 dp xhdpi screen with native graphics. home() stores
 * the policy acceptance before it launches MainActivity. tile() waits until find() reaches a
 * TextView whose text equals the title exactly and returns that label's parent, which tapTile
 * clicks.
 */
package com.drareren.startechup.jfe2021.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drareren.startechup.jfe2021.AppTest
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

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

    /**
     * Searches depth-first, testing the view itself before its children and the children in index
     * order, so the first match in layout order wins. Gives null when nothing matches.
     */
    protected fun find(view: View, test: (View) -> Boolean): View? = if (test(view)) view else
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), test) } }

}
