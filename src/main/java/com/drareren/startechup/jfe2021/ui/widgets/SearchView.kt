package com.drareren.startechup.jfe2021.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The search bar of the list screens, with its filter chips. */
class SearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** A filter value: [text] identifies it, [title] is the value shown and matched, [result] its category. */
    class SearchFilter(val text: CharSequence, val result: SearchResult?, val title: String?, var selected: Boolean = false) {

        /** The field the filter applies to: its category's key. */
        val type: String?
            get() = result?.key

        /** A filter category: [key] is the session field it filters, [title] the chip's label. */
        class SearchResult(val key: String, val title: String, var selected: Boolean = false, var expanded: Boolean = false)
    }
}
