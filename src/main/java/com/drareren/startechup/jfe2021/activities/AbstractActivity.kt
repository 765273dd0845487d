/*
 * Shows the abstracts in a spaced list whose items open their details. Two sources fill the one
 * adapter. The first is loadAbstracts, which asks the repository for all entries and runs from
 * onInitView, from pull-to-refresh and when the search is cleared. The second is the search view,
 * which swaps in the repository's matches for a query. Whichever hands its items over last decides
 * what the list shows.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.databinding.ActivityAbstractBinding
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.ui.adapters.list.AbstractViewModel
import com.drareren.startechup.jfe2021.ui.adapters.list.decoration.ItemSpacing
import com.drareren.startechup.jfe2021.ui.widgets.SearchView

/**
 * List screen of the abstracts, opened from their home tile. It refreshes through the ABSTRACTS
 * sync task, filters the list with the search view and opens an abstract's details on a tap.
 */
class AbstractActivity : BaseShellActivity() {
    private lateinit var binding: ActivityAbstractBinding
    private lateinit var adapter: AbstractViewModel

    override val screenType: ViewMode
        get() = ViewMode.LIST

    override fun getSyncTasks(): Array<SyncType> = arrayOf(SyncType.ABSTRACTS)

    // Runs on create and on each sync of the abstracts.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {
        loadAbstracts()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAbstractBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Built after the binding and before the search listener, which writes into it.
        adapter = AbstractViewModel.newInstance(repo)
        adapter.setOnItemClick { item, _, _ ->
            Navigator.openAbstractDetails(this, item)
        }
        binding.recyclerViewAbstracts.adapter = adapter
        ViewHelper.addItemDecoration(binding.recyclerViewAbstracts, ItemSpacing())

        binding.swipeRefreshAbstracts.setOnRefreshListener { loadAbstracts() }

        binding.searchViewAbstracts.setListener(object : SearchView.OnSearchListener {
            override fun onSearch(query: String?) {
                // A null query changes nothing; the search result comes back at once, not through
                // a callback.
                query?.let { adapter.setItems(repo.searchAbstractEntries(it)) }
            }

            override fun onClear() {
                loadAbstracts()
            }
        })
    }

    /**
     * The toolbar action does nothing on this screen.
     */
    override fun onActionSelected(view: View) {
    }

    private fun loadAbstracts() {
        repo.fetchAbstractEntries {
            // The spinner is on only while the status is LOADING, and the data the result carries
            // replaces the list whatever the status.
            binding.swipeRefreshAbstracts.isRefreshing = it.status == ResultStatus.LOADING
            adapter.setItems(it.data)
        }
    }
}
