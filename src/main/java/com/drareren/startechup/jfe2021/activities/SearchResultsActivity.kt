/*
 * Shows search results for a keyword taken from the "key-keyword" intent extra, in a view pager
 * whose pages ProgramPagerAdapter builds from that keyword. The shell is asked to sync sessions,
 * faculties and exhibitors, and each sync rebuilds the fragments through onInitView. If the extras
 * or the keyword are missing, the pager is given no adapter.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.databinding.ActivitySearchResultsBinding
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.schedule.ProgramPagerAdapter

class SearchResultsActivity : BaseShellActivity() {

    private lateinit var binding: ActivitySearchResultsBinding
    override fun getSyncTasks(): Array<SyncType> =
        arrayOf(SyncType.SESSIONS, SyncType.FACULTIES, SyncType.EXHIBITORS)
    override val screenType: ViewMode
        get() = ViewMode.VIEWER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchResultsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repo.submitTitle(title as String)
        val bundle = intent.extras
        if (bundle != null) {
            val keyword = bundle.getString("key-keyword")
            keyword?.let {
                supportFragmentManager.apply {
                    // Inside apply, this is supportFragmentManager, which the adapter uses for its
                    // pages.
                    val adapter = ProgramPagerAdapter(keyword, this)
                    binding.viewPagerSearchResults.adapter = adapter
                    // A limit equal to the page count keeps every page alive; with three pages,
                    // for example, none is destroyed while swiping between them.
                    binding.viewPagerSearchResults.offscreenPageLimit = adapter.count
                }
            }
        }
    }

    // Runs on create (before the pager has made its pages) and on each sync the results come from.
    override fun onInitView(saveInstance: Bundle?, intent: Intent) = rebuildFragments()

    override fun onActionSelected(view: View) {}
}
