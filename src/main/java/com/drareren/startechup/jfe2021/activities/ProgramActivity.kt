package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.core.storage.PreferenceStore
import com.drareren.startechup.jfe2021.databinding.ActivityProgrammeBinding
import com.drareren.startechup.jfe2021.calendar.CalendarFragment
import com.drareren.startechup.jfe2021.calendar.EventsFragment
import com.drareren.startechup.jfe2021.calendar.ProgramsFragment
import com.drareren.startechup.jfe2021.fragments.BaseBindingFragment
import com.drareren.startechup.jfe2021.services.sync.SyncType
import f.a.a.f_2

class ProgramActivity : BaseShellActivity() {

    private lateinit var binding: ActivityProgrammeBinding

    override val syncTasks: Array<SyncType>
        get() = arrayOf(SyncType.SESSIONS)
    override val screenType: ViewMode
        get() = ViewMode.LIST

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProgrammeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupBottomNav4()
        repo.submitTitle(title as String)
        showFragment(ProgramsFragment())
        themeManager.observe { settings ->
            settings.footerImageUrl?.let { loadFooterImage(it) }
            settings.footerLinkUrl?.let { bindFooterAction(it) }
        }
    }

    override fun onInitView(saveInstance: Bundle?, intent: Intent) {}

    override fun onActionSelected(view: View) {
        if (view == listBinding.buttonMenu) {
            f_2.d_2(this).apply {
                h(R.array.program_menu)
                j(object : f_2.h_2 {
                    override fun a(
                        dialog: f_2,
                        view: View,
                        index: Int,
                        text: CharSequence
                    ) {
                        // Swap the displayed program view according to the chosen menu entry
                        showFragment(
                            when (index) {
                                2 -> EventsFragment()
                                1 -> CalendarFragment()
                                else -> ProgramsFragment()
                            }
                        )
                    }
                })
            }.p()
        }
    }

    private fun setupBottomNav4() {
        binding.layoutBottomNav.buttonBottomNavHome.setOnClickListener {
            Navigator.openMain(this)
        }
        binding.layoutBottomNav.buttonBottomNavPrograms.setOnClickListener {
            Navigator.openProgram(this, bottomNavFullBinding.buttonBottomNavPrograms.text.toString())
        }
        binding.layoutBottomNav.buttonBottomNavMyVisits.setOnClickListener {
            Navigator.openMyVisits(this, bottomNavFullBinding.buttonBottomNavMyVisits.text.toString())
        }
        binding.layoutBottomNav.buttonBottomNavSpeaker.setOnClickListener {
            Navigator.openFaculty(this, bottomNavFullBinding.buttonBottomNavSpeaker.text.toString())
        }
        binding.layoutBottomNav.buttonBottomNavExhibitors.setOnClickListener {
            Navigator.openExhibitor(this, bottomNavFullBinding.buttonBottomNavExhibitors.text.toString())
        }
    }

    private fun showFragment(fragment: BaseBindingFragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    private fun loadFooterImage(imageUrl: String) {
        ViewHelper.showViews(binding.imageViewFooter)
        Glide.with(applicationContext)
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    ViewHelper.hideViews(binding.imageViewFooter)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    binding.imageViewFooter.setImageBitmap(resource)
                    ViewHelper.showViews(binding.imageViewFooter)
                }
            })
    }

    private fun bindFooterAction(action: String) {
        binding.imageViewFooter.setOnClickListener {
            Navigator.openWebViewer(
                this, action, prefs.read<String>(PreferenceStore.AuthField.SIGNHASH)
            )
        }
    }
}
