/*
 * Screenshots follow one path through the app at a fixed phone size with native graphics. Each
 * mode change goes through the toolbar action's list dialog: 1 for the calendar, then 0 back to
 * the list. The session tap and the my-agenda tap both start from the first home instance and the
 * programme it opened. shot settles first so the image shows the screen after pending work.
 */
package com.drareren.startechup.jfe2021.activities

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.snapshot
import com.drareren.startechup.jfe2021.R
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A run from home's tiles (like the start command, run alone: `mvn -B test -Dtest=ProgrammeShots`):
 * the programme list, its calendar, a session's details and my visits, each written as a PNG to
 * target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProgrammeShots : ProgrammeScreens() {

    private fun shot(screen: Activity, name: String) {
        settle()
        // Prints the shot's name, the screen's class and whatever snapshot returns for it.
        println("$name: ${screen.javaClass.simpleName} -> ${snapshot(screen, name)}")
    }

    @Test
    fun fromHomesTiles() {
        val home = home()
        tap(find(home, "Programme"))
        val programme = nextScreen(home) as ProgramActivity
        // Six pages mean every session is in the list before the first shot.
        await { programme.findViewById<ViewPager>(R.id.viewPagerPrograms)?.adapter?.count?.takeIf { it == 6 } }
        shot(programme, "programme-1-list")
        programme.listBinding.imageViewActionBarProgramAction.performClick()
        pick(1)
        await { programme.findViewById<ViewPager>(R.id.viewPagerCalendar)?.adapter?.count?.takeIf { it == 2 } }
        shot(programme, "programme-2-calendar")
        programme.listBinding.imageViewActionBarProgramAction.performClick()
        // List mode again, so the session is found as a row inside a list.
        pick(0)
        tap(find(programme, "Closing session and awards", inList = true))
        shot(nextScreen(programme), "programme-3-session-details")
        // The agenda tile is tapped on the same home that opened the programme; nextScreen(home)
        // takes what this tap starts.
        tap(find(home, "My agenda"))
        shot(nextScreen(home), "programme-4-my-visits")
    }
}
