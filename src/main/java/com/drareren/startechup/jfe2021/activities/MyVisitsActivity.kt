/*
 * Shows the user's visits as a tabbed ViewPager filled by PageAdapter, with a bottom navigation
 * bar to the home, program, my-visits, speaker and exhibitor screens. onCreate inflates the
 * binding before it wires the listeners, submits the title, and then subscribes to themeManager so
 * the tab strip takes on the theme's background color. The pager adapter is attached last.
 * getSyncTasks names the five data types this screen depends on, and onInitView rebuilds the
 * fragments.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.databinding.ActivityMyVisitsBinding
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.schedule.PageAdapter
import com.drareren.startechup.jfe2021.services.sync.SyncType

class MyVisitsActivity : BaseShellActivity() {
    private lateinit var binding: ActivityMyVisitsBinding

    /**
     * Each listener is set on binding.bottomNav but reads its label from the matching button in
     * bottomNavFullBinding, and passes that text to the Navigator call.
     */
    private fun bindClickListeners() {
        binding.bottomNav.buttonBottomNavHome.setOnClickListener {
            Navigator.openMain(this)
        }
        binding.bottomNav.buttonBottomNavPrograms.setOnClickListener {
            Navigator.openProgram(this, bottomNavFullBinding.buttonBottomNavPrograms.text.toString())
        }
        binding.bottomNav.buttonBottomNavMyVisits.setOnClickListener {
            Navigator.openMyVisits(this, bottomNavFullBinding.buttonBottomNavMyVisits.text.toString())
        }
        binding.bottomNav.buttonBottomNavSpeaker.setOnClickListener {
            Navigator.openFaculty(this, bottomNavFullBinding.buttonBottomNavSpeaker.text.toString())
        }
        binding.bottomNav.buttonBottomNavExhibitors.setOnClickListener {
            Navigator.openExhibitor(this, bottomNavFullBinding.buttonBottomNavExhibitors.text.toString())
        }
    }

    override val screenType: ViewMode
        get() = ViewMode.LIST

    /**
     * Returns five sync types, covering sessions, faculties, exhibitors, abstracts and my visits.
     */
    override fun getSyncTasks(): Array<SyncType> {
        return arrayOf(SyncType.SESSIONS, SyncType.FACULTIES, SyncType.EXHIBITORS, SyncType.ABSTRACTS, SyncType.MY_VISITS)
    }

    // Runs on create (before the pager has made its pages) and on each sync the pages show.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) = rebuildFragments()

    override fun onActionSelected(actionView: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyVisitsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The listeners read the lateinit binding, so they must be wired after it is set here, or
        // an UninitializedPropertyAccessException is thrown.
        bindClickListeners()

        repo.submitTitle(title as String)

        // A null theme or a null backgroundColor leaves the tab strip's background unchanged.
        themeManager.observe {
            it?.apply {
                backgroundColor?.apply {
                    binding.tabLayout.background = ColorDrawable(Color.parseColor(this))
                }
            }
        }
        // The adapter uses supportFragmentManager, so the pages are fragments that this activity
        // hosts.
        binding.viewPagerMyVisits.adapter = PageAdapter(supportFragmentManager)
    }
}
