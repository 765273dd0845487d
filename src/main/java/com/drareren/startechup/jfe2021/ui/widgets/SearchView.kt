/*
 * A search bar built from an inflated layout: the edit text, the clear, submit and close buttons,
 * a one-row grid of category chips and a horizontal list of value chips for the chosen category.
 * The SearchFilter and SearchResult objects from setFilters are shared with both adapters. Their
 * selected and expanded flags are changed in place by chip clicks, selectItem and
 * positionIndicator. updateState reads those flags, the query and the open state to set every
 * visibility and rebuild the value list. Text changes, clears, submits and open or close changes
 * go to the one listener in searchListener.
 */
package com.drareren.startechup.jfe2021.ui.widgets

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.databinding.ItemSearchChipBinding
import com.drareren.startechup.jfe2021.databinding.ViewSearchBinding
import com.drareren.startechup.jfe2021.device.DeviceUtils

/** The search bar of the list screens, with its filter chips. */
class SearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** A filter value: [text] identifies it, [title] is the value shown and matched, [result] its category. */
    class SearchFilter(val text: CharSequence, val result: SearchResult?, val title: String?, var selected: Boolean = false) {

        /** The field the filter applies to: its category's key. */
        val type: String?
            get() = result?.key

        /** A filter category: [key] is the session field it filters, [title] the chip's label. */
        class SearchResult(val key: String, val title: String, var selected: Boolean = false, var expanded: Boolean = false)
    }

    /**
     * Told of each search event. Where screens name one event in two ways, both names are here and
     * the first passes the event on to the other: [onClear] to [onSearchCleared] to [onRefresh], the
     * filtered [onSearch] to the plain one.
     */
    interface OnSearchListener {
        /** The query was submitted. */
        fun onSearch(query: String?) {}

        /** The query was submitted with the selected filter values. */
        fun onSearch(query: String?, filters: List<SearchFilter>) = onSearch(query)

        fun onTextChanged(query: String?) {}

        /** The query was emptied: the unfiltered data is to be shown again. */
        fun onClear() = onSearchCleared()

        fun onSearchCleared() = onRefresh()

        fun onRefresh() {}

        /** The chips opened (true) or closed (false). */
        fun onVisibilityChanged(opened: Boolean) {}
    }

    /** The same events under the names of the main and speakers screens. */
    interface SearchListener : OnSearchListener {
        /**
         * For a SearchListener, a submit with or without filters ends in onQuerySubmitted, and a
         * text change ends in onSearchTextChanged.
         */
        override fun onSearch(query: String?) = onQuerySubmitted(query)

        override fun onTextChanged(query: String?) = onQueryChanged(query)

        fun onQueryChanged(query: String?) = onSearchTextChanged(query)

        fun onSearchTextChanged(query: String?) {}

        fun onQuerySubmitted(query: String?) {}
    }

    /** Submits the query with the selected values among the items it is given. */
    inner class QueryFilter {
        fun filter(items: List<SearchFilter>) {
            // Keeps only the selected values and remembers them as searchResults. From [room A
            // selected, room B not], only room A is sent, together with the query typed at that
            // moment.
            searchResults = items.filter { it.selected }
            searchListener?.onSearch(searchQuery, searchResults)
        }
    }

    /** The filter categories as a row of chips in equal slots; a click selects one. */
    class ResultAdapter(private val onItemClick: (SearchFilter.SearchResult, View, Int) -> Unit) : RecyclerView.Adapter<ChipHolder>() {
        var items: List<SearchFilter.SearchResult> = emptyList()

        fun selectItem(item: SearchFilter.SearchResult) {
            // Compared by identity, so exactly the given chip ends up selected even if another has
            // equal fields; a chip not in the list leaves none selected.
            items.forEach { it.selected = it === item }
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChipHolder(parent)

        override fun onBindViewHolder(holder: ChipHolder, position: Int) {
            val item = items[position]
            holder.bind(item.title, item.selected)
            // The position is read at tap time, so a chip moved since binding reports where it is
            // now.
            holder.itemView.setOnClickListener { onItemClick(item, it, holder.bindingAdapterPosition) }
        }
    }

    /** The values of the chosen category; a click selects or unselects one. */
    class FilterAdapter(private val onChange: () -> Unit) : RecyclerView.Adapter<ChipHolder>() {
        var items: List<SearchFilter> = emptyList()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChipHolder(parent)

        override fun onBindViewHolder(holder: ChipHolder, position: Int) {
            val item = items[position]
            holder.bind(item.title, item.selected)
            holder.itemView.setOnClickListener {
                // The flag is flipped on the shared SearchFilter itself, so searchItems and the
                // next QueryFilter.filter see the change.
                item.selected = !item.selected
                onChange()
            }
        }
    }

    class ChipHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        ItemSearchChipBinding.inflate(LayoutInflater.from(parent.context), parent, false).root
    ) {
        fun bind(title: String?, selected: Boolean) {
            (itemView as TextView).text = title
            itemView.setBackgroundResource(if (selected) R.drawable.bg_search_chip_selected else R.drawable.bg_search_chip)
        }
    }

    private val binding = ViewSearchBinding.inflate(LayoutInflater.from(context), this)
    /**
     * setFilters sets the span count to the number of categories, so the chips share one row in
     * equal widths.
     */
    private val resultLayoutManager = GridLayoutManager(context, 1)
    private val filterAdapter = FilterAdapter(ClearSearchAction(this))
    /**
     * Whether the search is open: set by the first focus and cleared by collapseSearch.
     */
    private var expanded = false

    val searchEditText: EditText = binding.searchEditText
    val closeButton: View = binding.closeButton
    val adapter = ResultAdapter(SearchItemPositioner(this))
    val searchFilter = QueryFilter()

    /** Every filter value offered, in the order the screen gave them. */
    var searchItems: List<SearchFilter> = emptyList()
        private set

    /** The filter values the last submit applied. */
    var searchResults: List<SearchFilter> = emptyList()
        private set

    var searchListener: OnSearchListener? = null
        private set

    /** The main screen sets its listener here; the others call setListener or setOnSearchListener. */
    var listener: SearchListener?
        get() = searchListener as? SearchListener
        set(value) {
            searchListener = value
        }

    var searchQuery: String
        get() = searchEditText.text.toString()
        set(value) {
            // setText runs the text watcher, so setting the query reports a text change and, if it
            // empties a non-empty field, a clear.
            searchEditText.setText(value)
            searchEditText.setSelection(value.length)
        }

    /**
     * This block runs after the properties declared above it, which updateState reads; declared
     * below it, they would still be uninitialised here.
     */
    init {
        orientation = VERTICAL
        binding.resultRecyclerView.layoutManager = resultLayoutManager
        binding.resultRecyclerView.adapter = adapter
        binding.filterRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        binding.filterRecyclerView.adapter = filterAdapter
        setOnClickListener(SearchFocusClickListener(this))
        binding.clearButton.setOnClickListener(SearchClearTextClickListener(this))
        binding.submitButton.setOnClickListener(SearchSubmitClickListener(this))
        closeButton.setOnClickListener(SearchCloseClickListener(this))
        searchEditText.setOnEditorActionListener(SearchEditorActionListener(this))
        searchEditText.setOnKeyListener(SearchKeyListener(this))
        // Only a focus while the search is closed opens it and reports it; collapseSearch resets
        // the flag so the next focus opens it again.
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !expanded) {
                expanded = true
                searchListener?.onVisibilityChanged(true)
                updateState()
            }
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            // Whether the field held text just before this edit, so afterTextChanged can tell a
            // clear from an edit of an empty field.
            private var hadText = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                hadText = !s.isNullOrEmpty()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Sent for every edit, including those made through the searchQuery setter.
                searchListener?.onTextChanged(searchQuery)
                // clearing is a change from some text to none
                if (searchQuery.isEmpty() && hadText) searchListener?.onClear()
                updateState()
            }
        })
        updateState()
    }

    fun setListener(listener: OnSearchListener) {
        searchListener = listener
    }

    fun setOnSearchListener(listener: OnSearchListener) {
        searchListener = listener
    }

    /** Offers these filter values, with one chip for each of their categories. */
    fun setFilters(filters: List<SearchFilter>) {
        searchItems = filters
        // Categories are deduplicated by key, keeping the first of each, and values without a
        // category get no chip: keys room, room and speaker give two chips.
        adapter.items = filters.mapNotNull { it.result }.distinctBy { it.key }
        // GridLayoutManager rejects a span count below 1, so an empty list still uses one.
        resultLayoutManager.spanCount = maxOf(1, adapter.itemCount)
        adapter.notifyDataSetChanged()
        updateState()
    }

    /** Moves the indicator under the chosen chip and opens the values of its category. */
    fun positionIndicator(x: Float, result: SearchFilter.SearchResult) {
        binding.indicatorView.translationX = x
        // Only the flag is set; the value row appears on the next updateState, and only if this
        // category is also the selected one.
        result.expanded = true
    }

    /** Closes the values of the chosen category. */
    fun hideSuggestions() {
        // Every category is closed; which one is selected is kept.
        adapter.items.forEach { it.expanded = false }
        updateState()
    }

    /** Closes the chips and the keyboard; the query stays. */
    fun collapseSearch() {
        expanded = false
        DeviceUtils.toggleKeyboard(context, searchEditText, false)
        searchEditText.clearFocus()
        searchListener?.onVisibilityChanged(false)
        updateState()
    }

    /** Shows the buttons, chips, indicator and values that fit the query, the chosen chip and whether the search is open. */
    fun updateState() {
        // The value row belongs to the first category that is both selected and expanded; with
        // none, the indicator and the values are hidden.
        val shown = adapter.items.firstOrNull { it.selected && it.expanded }
        binding.clearButton.visibility = if (searchQuery.isEmpty()) GONE else VISIBLE
        closeButton.visibility = if (expanded) VISIBLE else GONE
        binding.resultRecyclerView.visibility = if (expanded && adapter.itemCount > 0) VISIBLE else GONE
        binding.indicatorView.visibility = if (expanded && shown != null) VISIBLE else GONE
        binding.filterRecyclerView.visibility = if (expanded && shown != null) VISIBLE else GONE
        // Rebuilt on each call from searchItems, in the screen's order: a shown key of "room"
        // keeps just the values whose category key is "room".
        filterAdapter.items = searchItems.filter { shown != null && it.result?.key == shown.key }
        filterAdapter.notifyDataSetChanged()
    }
}
