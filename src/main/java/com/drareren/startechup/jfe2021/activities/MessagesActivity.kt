/*
 * Shows messages newest first in a RecyclerView with pull-to-refresh. onCreate inflates the
 * binding, submits the title, marks messages read, attaches the adapter and starts a server load.
 * Each swipe starts another load. loadMessages links the refresh spinner to the result status.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.schedule.adapter.MessageAdapter
import com.drareren.startechup.jfe2021.ui.adapters.list.decoration.ItemSpacing
import com.drareren.startechup.jfe2021.databinding.ActivityMessagesBinding
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.services.sync.SyncType

class MessagesActivity : BaseShellActivity() {
    private lateinit var binding: ActivityMessagesBinding

    /**
     * One adapter lives as long as the activity, so each load replaces the items in the same list.
     */
    private val adapter = MessageAdapter()

    private fun loadMessages(loadFromServer: Boolean) {
        repo.fetchMessages(loadFromServer) {
            // The spinner shows only while the status is LOADING and stops on any other status,
            // whether the load succeeded or not.
            binding.swipeRefreshMessages.isRefreshing = it.status == ResultStatus.LOADING

            // Whatever data the result holds, including null, is passed to the adapter, newest
            // first.
            adapter.setItems(it.data?.sortedByDescending { message -> message.date })
        }
    }

    override val screenType: ViewMode
        get() = ViewMode.VIEWER

    /**
     * Returning null asks for no sync tasks on this screen.
     */
    override fun getSyncTasks(): Array<SyncType>? {
        return null
    }

    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {
    }

    override fun onActionSelected(actionView: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMessagesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repo.submitTitle(title as String)

        // Messages are marked read in onCreate, before the first fetch has returned any.
        repo.markMessagesRead()

        binding.recyclerViewMessages.adapter = adapter

        ViewHelper.addSpacing(binding.recyclerViewMessages, ItemSpacing())

        binding.swipeRefreshMessages.setOnRefreshListener {
            loadMessages(true)
        }

        // The first load goes to the server, the same as a manual refresh.
        loadMessages(true)
    }
}
