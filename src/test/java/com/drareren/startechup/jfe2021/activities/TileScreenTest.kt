/*
 * Tests built on this class reach a screen with openFromHome and then act on it through the list,
 * refresh and dialog helpers. openFromHome accepts the privacy policy before launching home, so
 * home opens directly instead of via the policy screen. The list helpers force a measure and
 * layout, because a RecyclerView creates no row views until it is laid out.
 */
package com.drareren.startechup.jfe2021.activities

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drareren.startechup.jfe2021.AppTest
import org.robolectric.shadows.ShadowDialog

/** Screens the user reaches from a home tile: helpers to reach them, act on their lists and dialogs, and picture them. */
abstract class TileScreenTest : AppTest() {

    /** Home, with the privacy policy accepted, once its tiles are shown; then a tap on the tile titled [title]. */
    protected fun openFromHome(title: String): Activity {
        prefs.markAccepted("gdpr")
        val home = launch(MainActivity::class.java)
        // Tiles are found by exact text. The click goes to the text's parent view, which the code
        // treats as the tile.
        val tile = await { views(home.window.decorView).firstOrNull { it is TextView && it.text.toString() == title } }
        (tile.parent as View).performClick()
        return nextScreen(home)
    }

    /** The rows [list] shows, laid out on a tall screen. */
    protected fun rows(list: RecyclerView): List<View> {
        // Exact 1000 by 3000 pixel specs make the RecyclerView create as many rows as fit. Rows
        // below 3000 pixels are not created and so are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The texts of the [id] view of each row of [list]. */
    protected fun texts(list: RecyclerView, id: Int) = rows(list).map { it.findViewById<TextView>(id)!!.text.toString() }

    /** The user pulls [layout] down to refresh. */
    protected fun pull(layout: SwipeRefreshLayout) {
        // Setting isRefreshing from code does not call the refresh listener. The private listener
        // field is therefore read by reflection and called directly, as a user's pull would.
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The dialog on screen, filled in by [fill], then confirmed. */
    protected fun confirmDialog(fill: (AlertDialog) -> Unit) {
        // Waits until the latest dialog is an AlertDialog; the safe cast yields null for other
        // dialogs or none, which keeps the await polling.
        val dialog = await { ShadowDialog.getLatestDialog() as? AlertDialog }
        fill(dialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}
