/*
 * Stand-in for the maker's view-visibility extensions (package commons.ui.view.ext), a library no
 * registry serves: show, hide and show-if for any view. Java calls them as ViewVisibility.show(view).
 */
@file:JvmName("ViewVisibility")

package commons.ui.view.ext

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

/** Hides the view without keeping its room in the layout. */
fun View.hide() {
    visibility = View.GONE
}

fun View.gone() = hide()

fun View.showIf(condition: Boolean) = if (condition) show() else hide()
