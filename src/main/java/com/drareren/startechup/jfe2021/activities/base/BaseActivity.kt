/*
 * Supplies a base screen that wires up the shared repository, preference store and theme manager
 * in onCreate, and colours the status bar from each theme value it observes. Subclasses build
 * their views in onInitView. It runs after onCreate, on every new intent and on each sync
 * broadcast whose action is a key from getSyncTasks. The sync receiver listens only between
 * onResume and onPause. The connectivity receiver, which shows a toast, lives from onCreate to
 * onDestroy. onCreate also starts ConnectivityService.
 */
package com.drareren.startechup.jfe2021.activities.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.drareren.startechup.jfe2021.K4App
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.repository.MusicRepository
import com.drareren.startechup.jfe2021.services.ConnectivityService
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.settings.ThemeManager

abstract class BaseActivity: AppCompatActivity(){
    lateinit var repo: MusicRepository
    lateinit var themeManager: ThemeManager
    protected lateinit var pref: PreferenceStore
    /**
     * Can run many times per instance, so implementations must be able to rebuild the whole view.
     * savedInstanceState is null when it is called from onNewIntent.
     */
    abstract fun onInitView(savedInstanceState: Bundle? = null, intent: Intent)
    /**
     * Each returned key becomes a broadcast action that triggers onInitView while the screen is
     * resumed. Null or an empty array means no sync rebuilds.
     */
    abstract fun getSyncTasks(): Array<SyncType>?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repo= (application as K4App).getRepo()
        pref = PreferenceStore.from(applicationContext)
        themeManager = ThemeManager.create(repo)
        themeManager.observe {
            // Falls back to the colorPrimary resource read as a string, which Color.parseColor
            // must accept.
            window.statusBarColor = Color.parseColor(it.statusBarColor ?: getString(R.color.colorPrimary))
        }
        // Re-initialises the view whenever one of the sync broadcasts arrives
        syncReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Passes the bundle captured in onCreate, so every sync rebuild sees the
                // creation-time saved state.
                onInitView(savedInstanceState, getIntent())
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver (object: BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                Toast.makeText(this@BaseActivity, "Connected",Toast.LENGTH_SHORT).show()
            }
        }
        .also { connectivityReceiver = it }
        ,IntentFilter("connectivity"))
        startService(Intent(this, ConnectivityService::class.java))
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs once the subclass's onCreate has set its content, so onInitView may use its views.
        onInitView(savedInstanceState, intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later sync rebuilds read getIntent(), so it becomes this one.
        setIntent(intent)
        onInitView(intent = intent)
    }

    private lateinit var syncReceiver: BroadcastReceiver

    private lateinit var connectivityReceiver: BroadcastReceiver

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver)
    }

    /** Builds the views of the screen's fragments again, each from the store as it stands. */
    protected fun rebuildFragments() = supportFragmentManager.fragments.forEach {
        // Each commitNow finishes before the next starts, so the detach completes and the attach
        // then creates the fragment's view afresh.
        supportFragmentManager.beginTransaction().detach(it).commitNow()
        supportFragmentManager.beginTransaction().attach(it).commitNow()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so sync broadcasts never rebuild a paused
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver)
    }

    override fun onResume() {
        super.onResume()
        // One receiver is registered under several filters, so a broadcast for any listed key
        // rebuilds the view.
        getSyncTasks()?.forEach { LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, IntentFilter(it.key)) }
    }

}
