/*
 * Shows a searchable, pull-to-refresh list of exhibitors with a bottom navigation bar and a
 * themed, clickable footer image. onCreate wires navigation, theme observation, logout clearing,
 * item clicks and search. The list is filled through loadExhibitors, which is reached from
 * onInitView, the swipe refresh and the search clear action. Each fetch callback both sets the
 * refresh spinner and replaces the adapter items, so search results are overwritten by the next
 * fetch.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.databinding.ActivityExhibitorBinding
import com.drareren.startechup.jfe2021.ui.adapters.list.PartnerAdapter
import com.drareren.startechup.jfe2021.ui.adapters.list.decoration.ItemSpacing
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.ui.widgets.SearchView

class ExhibitorActivity : BaseShellActivity() {
    private lateinit var binding: ActivityExhibitorBinding

    /**
     * Created with the activity, before the binding exists; logout empties it, and fetch or search
     * results replace its items.
     */
    private val adapter = PartnerAdapter()

    override val screenType: ViewMode
        get() = ViewMode.LIST

    /**
     * Only the exhibitor sync is listed for this screen.
     */
    override fun getSyncTasks(): Array<SyncType> = arrayOf(SyncType.EXHIBITORS)

    // Runs on create and on each sync of the exhibitors.
    override fun onInitView(bundle: Bundle?, intent: Intent) {
        // False lets the repository answer without forcing a reload, unlike the swipe refresh.
        loadExhibitors(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityExhibitorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupBottomNav()
        // The same activity title is reused later as the title passed along with the footer link.
        repo.submitTitle(title as String)

        // Each theme field is applied on its own, and a null field leaves that part unchanged;
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        themeManager.observe { settings ->
            settings.backgroundColor?.let {
                binding.searchViewExhibitors.background = ColorDrawable(Color.parseColor(it))
            }
            settings.footerImageUrl?.let { loadFooterImage(it) }
            settings.footerLink?.let { setFooterLink(it) }
        }

        // On logout the list is emptied so no exhibitors stay visible.
        repo.logout { adapter.clear() }
        adapter.setOnItemClick { item, _, _ ->
            Navigator.openExhibitorDetails(this, item)
        }
        binding.recyclerViewExhibitor.adapter = adapter
        ViewHelper.addSpacing(binding.recyclerViewExhibitor, ItemSpacing())

        // True forces the fetch instead of accepting a stored result.
        binding.swipeRefreshExhibitor.setOnRefreshListener {
            loadExhibitors(true)
        }

        binding.searchViewExhibitors.setListener(object : SearchView.OnSearchListener {
            override fun onSearch(keyword: String?) {
                // A null keyword is ignored; matches replace the list directly without touching
                // the refresh spinner.
                keyword?.let { adapter.setItems(repo.searchExhibitorNames(keyword)) }
            }

            override fun onClear() {
                // Clearing the search brings back the full list with an unforced fetch.
                loadExhibitors(false)
            }
        })
    }

    private fun setupBottomNav() {
        binding.bottomNav.buttonBottomNavHome.setOnClickListener {
            Navigator.openMain(this)
        }

        binding.bottomNav.buttonBottomNavPrograms.setOnClickListener {
            // Each navigation button passes its label text, read from bottomNavFullBinding rather
            // than this screen's binding.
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

    /**
     * This screen takes no action here.
     */
    override fun onActionSelected(view: View) {
    }

    private fun loadExhibitors(force: Boolean) {
        repo.fetchExhibitors(force) {
            // The spinner stays on only while the status is LOADING; every other status turns it
            // off, and the data of each callback, loading ones included, replaces the list.
            binding.swipeRefreshExhibitor.isRefreshing = it.status == ResultStatus.LOADING
            adapter.setItems(it.data)
        }
    }

    private fun loadFooterImage(url: String) {
        // The footer is hidden first and shown only in onResourceReady, so a failed load leaves it
        // hidden.
        ViewHelper.hide(binding.imageViewFooter)

        // Using applicationContext ties the request to the application's lifecycle rather than
        // this activity's.
        Glide.with(applicationContext)
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    binding.imageViewFooter.setImageBitmap(resource)
                    ViewHelper.show(binding.imageViewFooter)
                }

                // Nothing is done on clear, so the bitmap already set on the view remains.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    ViewHelper.hide(binding.imageViewFooter)
                }
            })
    }

    // Tapping the footer opens the link together with the stored sign hash
    private fun setFooterLink(url: String) {
        // Each theme update replaces the listener with one for the newest link.
        binding.imageViewFooter.setOnClickListener(TokenClickListener(this, url))
    }

    private class TokenClickListener(private val activity: ExhibitorActivity, private val url: String) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            // The token result only gates the navigation; its value is never read.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenResultListener(this))
        }

        private class TokenResultListener(private val owner: TokenClickListener) :
            OnCompleteListener<String?> {
            override fun onComplete(task: Task<String?>) {
                // If the token request fails, the tap does nothing.
                if (!task.isSuccessful) return

                val activity = owner.activity
                // The stored sign hash may be null and is passed on unchanged.
                val deviceToken: String? = activity.pref.get<String>(PreferenceStore.HashField.SIGNHASH)
                Navigator.openUrlWithDeviceToken(activity, owner.url, activity.title.toString(), deviceToken)
            }
        }
    }
}
