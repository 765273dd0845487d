/*
 * Gives the sync services a shared progress counter. Subclasses declare work with
 * showProgress(label, steps) and report finished work with incrementProgress(count). The
 * notification is updated until done reaches steps, and then it is cancelled. Actions given to
 * afterSteps wait for that point. The counters are reset at the start of each job.
 */
package com.drareren.startechup.jfe2021.services.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import com.drareren.startechup.jfe2021.K4App
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.MusicRepository

/**
 * A background sync of the event data. It works through the app's repository and shows its progress
 * (what is being synced, how many of the steps are done) in a notification that goes once all are done.
 */
abstract class BaseSyncService : JobIntentService() {

    /** Names this sync; its progress notification is tagged with it. */
    abstract val syncKey: String

    /**
     * This is read from the application each time it is used, so it assumes the application is a
     * K4App.
     */
    protected val repository: MusicRepository
        get() = (application as K4App).repository

    protected val preferences: PreferenceStore
        get() = PreferenceStore.getInstance(this)

    /**
     * These hold the total steps declared and the steps finished in the current job. Their ratio
     * drives the notification bar.
     */
    private var steps = 0
    private var done = 0
    /**
     * Holds actions that are waiting for done to reach steps. The list is emptied when they run.
     */
    private val afterSteps = mutableListOf<() -> Unit>()

    public override fun onHandleWork(intent: Intent) {
        // Subclasses must call super first, or counts left over from an earlier job would carry
        // into this one.
        steps = 0
        done = 0
    }

    /**
     * Runs [action] on the main thread once the steps begun so far are done: the loads started before
     * have reported their start on the main thread by then.
     */
    fun afterSteps(action: () -> Unit) {
        // The check runs in a later main-thread post, so it sees the steps declared by loads that
        // reported their start earlier. If nothing is outstanding, the action runs at once.
        Handler(Looper.getMainLooper()).post { if (done >= steps) action() else afterSteps.add(action) }
    }

    fun showProgress(label: String, steps: Int) {
        // Steps add up across calls. showProgress("a", 3) then showProgress("b", 2) gives 5 steps.
        // After incrementProgress(3) done is 3 of 5, and incrementProgress(2) then finishes the
        // job.
        this.steps += steps
        notifyProgress(label)
    }

    fun incrementProgress(count: Int) {
        done += count
        if (done >= steps) {
            notificationManager().cancel(syncKey, 0)
            // The list is copied and cleared before running, so each waiting action runs once.
            afterSteps.toList().also { afterSteps.clear() }.forEach { it() }
        } else {
            notifyProgress(null)
        }
    }

    private fun notifyProgress(label: String?) {
        val manager = notificationManager()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O. Creating a channel whose id is
            // already registered does not add a second one.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.sync_channel), NotificationManager.IMPORTANCE_LOW))
        }
        val builder = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.sync_channel))
                .setProgress(steps, done, false)
        label?.let { builder.setContentText(it) }
        // The tag syncKey with id 0 is what the cancel in incrementProgress matches, so each
        // service keeps its own notification.
        manager.notify(syncKey, 0, builder.build())
    }

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private companion object {
        const val CHANNEL = "sync"
    }
}
