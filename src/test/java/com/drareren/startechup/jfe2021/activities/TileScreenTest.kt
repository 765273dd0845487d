package com.drareren.startechup.jfe2021.activities

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drareren.startechup.jfe2021.AppTest
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Screens the user reaches from a home tile: helpers to reach them, act on their lists and dialogs, and picture them. */
abstract class TileScreenTest : AppTest() {

    protected fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The texts of the text views shown on [activity]'s screen. */
    protected fun shownTexts(activity: Activity): List<String> =
            views(activity.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** Home, with the privacy policy accepted, once its tiles are shown; then a tap on the tile titled [title]. */
    protected fun openFromHome(title: String): Activity {
        prefs.markAccepted("gdpr")
        val home = launch(MainActivity::class.java)
        val tile = await { views(home.window.decorView).firstOrNull { it is TextView && it.text.toString() == title } }
        (tile.parent as View).performClick()
        return nextScreen(home)
    }

    /** The rows [list] shows, laid out on a tall screen. */
    protected fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The texts of the [id] view of each row of [list]. */
    protected fun texts(list: RecyclerView, id: Int) = rows(list).map { it.findViewById<TextView>(id)!!.text.toString() }

    /** The user pulls [layout] down to refresh. */
    protected fun pull(layout: SwipeRefreshLayout) {
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The dialog on screen, filled in by [fill], then confirmed. */
    protected fun confirmDialog(fill: (AlertDialog) -> Unit) {
        val dialog = await { ShadowDialog.getLatestDialog() as? AlertDialog }
        fill(dialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Writes a picture of [activity]'s screen to target/screens/[name].png. */
    protected fun snapshot(activity: Activity, name: String) {
        settle(500)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens/$name.png").apply { parentFile.mkdirs() }.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
