/*
 * Thin wrappers over the commons view extensions and RecyclerView, several under more than one
 * name, such as addSpacing, addItemDecoration and applyItemSpacing, which make the same call. Each
 * acts at once on the views passed in and keeps no state.
 */
package com.drareren.startechup.jfe2021.device

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import commons.ui.view.ext.hide
import commons.ui.view.ext.show
import commons.ui.view.ext.showIf
import net.cachapa.expandablelayout.ExpandableLayout

/** Small view jobs the screens share: visibility, list spacing, marquee text, colours, fades. */
object ViewHelper {

    fun setVisible(view: View, visible: Boolean) = view.showIf(visible)

    fun show(view: View) = view.show()

    fun hide(view: View) = view.hide()

    fun showViews(vararg views: View) = views.forEach { it.show() }

    fun hideViews(vararg views: View) = views.forEach { it.hide() }

    /** Shows [text], or hides the view when it is null or empty. */
    fun setTextOrHide(view: TextView, text: String?) {
        view.text = text
        setVisible(view, !text.isNullOrEmpty())
    }

    /**
     * Decorations add up rather than replace: adding a spacing twice to one list doubles the item
     * gaps.
     */
    fun addSpacing(recyclerView: RecyclerView, decoration: RecyclerView.ItemDecoration) =
        recyclerView.addItemDecoration(decoration)

    fun addItemDecoration(recyclerView: RecyclerView, decoration: RecyclerView.ItemDecoration) =
        addSpacing(recyclerView, decoration)

    fun applyItemSpacing(recyclerView: RecyclerView, decoration: RecyclerView.ItemDecoration) =
        addSpacing(recyclerView, decoration)

    /** Selects the text views, so those laid out as marquee scroll text too long to fit. */
    fun animateViews(vararg views: TextView) = views.forEach { it.isSelected = true }

    fun selectForMarquee(views: Array<TextView>) = animateViews(*views)

    /** Shows [view] and plays the animation [animRes] on it for [durationMs]. */
    fun fadeIn(animRes: Int, durationMs: Int, view: View) {
        view.show()
        // The given duration replaces the animation resource's own; the view is shown first so the
        // animation can be seen.
        view.startAnimation(AnimationUtils.loadAnimation(view.context, animRes).apply { duration = durationMs.toLong() })
    }

    /** Paints the background of [view] with [color] ("#RRGGBB"); null leaves it as it is. */
    fun applyColor(view: View, color: String?) {
        // parseColor also takes "#AARRGGBB" and some colour names; any other text throws
        // IllegalArgumentException.
        color?.let { view.setBackgroundColor(Color.parseColor(it)) }
    }

    /**
     * The reverse of Units.toDp, using this context's density and not rounded: 8 dp at density 2.0
     * is 16f px.
     */
    fun dpToPx(context: Context, dp: Float) = dp * context.resources.displayMetrics.density

    /** A tap on [indicator] opens or closes [layout]; the indicator turns with it (half a turn when open). */
    fun bindExpandIndicator(indicator: ImageView, layout: ExpandableLayout) {
        indicator.setOnClickListener { layout.toggle() }
        // The expansion fraction runs from 0 to 1, so the indicator turns from 0 to 180 degrees;
        // halfway open is 90.
        layout.setOnExpansionUpdateListener { fraction, _ -> indicator.rotation = fraction * 180 }
    }
}
