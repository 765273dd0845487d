/*
 * Shows a searchable, pull-to-refresh list of faculty from repo, fed into a FacultyAdapter.
 * onCreate wires the bottom navigation, theme colour, list, swipe and search listeners, while the
 * first load comes from onInitView with force false. Each fetch callback both toggles the swipe
 * spinner and replaces the adapter items. Searching swaps the items for repo.searchFacultyNames
 * results until the search is cleared. Declaring FACULTIES as the sync task ties this screen to
 * the faculty sync.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.databinding.ActivityFacultyBinding
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.ui.widgets.SearchView
import com.drareren.startechup.jfe2021.schedule.adapter.FacultyAdapter
import com.drareren.startechup.jfe2021.ui.adapters.list.decoration.ItemSpacing

class FacultyActivity : BaseShellActivity() {
    private lateinit var binding: ActivityFacultyBinding
    private val adapter = FacultyAdapter()

    /**
     * Each button opens its screen via Navigator; the program, visits, speaker and exhibitor
     * targets also receive that button's label, read from the inherited bottomNavFullBinding
     * rather than from binding.
     */
    private fun setupBottomNav() {
        binding.layoutBottomNavFull.buttonBottomNavHome.setOnClickListener { Navigator.openMain(this) }
        binding.layoutBottomNavFull.buttonBottomNavPrograms.setOnClickListener {
            Navigator.openProgram(this, bottomNavFullBinding.buttonBottomNavPrograms.text.toString())
        }
        binding.layoutBottomNavFull.buttonBottomNavMyVisits.setOnClickListener {
            Navigator.openMyVisits(this, bottomNavFullBinding.buttonBottomNavMyVisits.text.toString())
        }
        binding.layoutBottomNavFull.buttonBottomNavSpeaker.setOnClickListener {
            Navigator.openFaculty(this, bottomNavFullBinding.buttonBottomNavSpeaker.text.toString())
        }
        binding.layoutBottomNavFull.buttonBottomNavExhibitors.setOnClickListener {
            Navigator.openExhibitor(this, bottomNavFullBinding.buttonBottomNavExhibitors.text.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFacultyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupBottomNav()
        // The cast throws if the activity title is not a String.
        repo.submitTitle(title as String)


        // A null background colour leaves the search background unchanged; otherwise it must be a
        // color string Color.parseColor accepts.
        themeManager.observe {
            it.backgroundColor?.let { color ->
                binding.searchViewFaculty.background = ColorDrawable(Color.parseColor(color))
            }
        }

        // When repo fires its refresh action, only adapter.refresh() runs; no new fetch is started
        // here.
        repo.refreshAction {
            adapter.refresh()
        }

        adapter.setOnItemClick { faculty, view, index ->
            Navigator.openFacultyDetails(this, faculty)
        }

        binding.recyclerViewFaculty.adapter = adapter
        ViewHelper.addSpacing(binding.recyclerViewFaculty, ItemSpacing())

        // A pull forces a fetch, while clearing the search reloads without forcing.
        binding.swipeRefreshFaculty.setOnRefreshListener { loadFaculties(force = true) }
        binding.searchViewFaculty.setListener(object : SearchView.SearchListener {
            override fun onSearchCleared() {
                loadFaculties(force = false)
            }

            override fun onSearchTextChanged(query: String?) {
                // A null query is ignored and the current list stays as it is.
                query?.let {
                    adapter.applyItems(repo.searchFacultyNames(query))
                }
            }
        })
    }

    private fun loadFaculties(force: Boolean ) {
        repo.fetchFaculty(force) {
            // The spinner shows only while the reported status is LOADING; every callback,
            // whatever its status, replaces the adapter items with its data.
            binding.swipeRefreshFaculty.isRefreshing = (it.status == ResultStatus.LOADING)
            adapter.applyItems(it.data)
        }
    }

    override fun getSyncTasks(): Array<SyncType> {
        return arrayOf(SyncType.FACULTIES)
    }

    override val screenType: ViewMode get() = ViewMode.LIST
    override fun onActionSelected(view: View) {}

    // Runs on create and on each sync of the speakers.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {
        loadFaculties(force = false)
    }
}
