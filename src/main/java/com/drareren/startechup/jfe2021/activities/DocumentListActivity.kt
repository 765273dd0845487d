/*
 * Lists the repo's documents in a recycler view and opens one through Navigator when it is tapped.
 * On create, local data is cleared and the adapter is emptied in the clearLocalData callback. The
 * list is reloaded by pull-to-refresh and by onInitView.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.databinding.ActivityDocumentListBinding
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.drareren.startechup.jfe2021.ui.adapters.documents.DocumentAdapter

class DocumentListActivity : BaseShellActivity() {

    private lateinit var binding: ActivityDocumentListBinding

    /**
     * The adapter is created with the activity, so the same instance serves every reload.
     */
    private val adapter = DocumentAdapter()

    override val screenType = ViewMode.VIEWER
    override fun getSyncTasks(): Array<SyncType>? = arrayOf(SyncType.PDF_FILES)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDocumentListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repo.submitTitle(title as String)
        binding.recyclerViewDocuments.adapter = adapter

        // The adapter is emptied only inside the callback passed to clearLocalData.
        repo.clearLocalData {
            adapter.clear()
        }

        adapter.setOnItemClickListener { documentItem, _, _ ->
            Navigator.openDocument(this, documentItem.title ?: "", documentItem)
        }

        binding.swipeRefreshDocuments.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    loadDocuments()
                }
            })
    }

    private fun loadDocuments() {
        repo.loadDocuments {
            // The spinner stays visible only while the result status is LOADING. The items are
            // replaced on each callback, so a result with null data empties the list.
            binding.swipeRefreshDocuments.isRefreshing = (it.status == ResultStatus.LOADING)
            adapter.setItems(it.data?.files ?: emptyList())
        }
    }

    override fun onActionSelected(actionView: View) {

    }

    // Runs on create and on each sync of the documents.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {
        loadDocuments()
    }

}
