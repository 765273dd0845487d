/*
 * Queues a document sync job that loads the attendee's documents through the repository and
 * broadcasts when the load finishes.
 */
package com.drareren.startechup.jfe2021.services.sync

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.drareren.startechup.jfe2021.repository.status.ResultStatus

/** Syncs the signed-in attendee's documents, then tells the screens. */
class DocumentSyncService : BaseSyncService() {

    companion object {
        fun start(context: Context) {
            // Job id 1 stays fixed for this class. JobIntentService expects the same id for every
            // enqueue of a given service.
            JobIntentService.enqueueWork(context, DocumentSyncService::class.java, 1, Intent())
        }
    }

    override val syncKey: String
        get() = "documents"

    override fun onHandleWork(intent: Intent) {
        super.onHandleWork(intent)
        repository.loadDocuments {
            // The broadcast goes out for both success and error and is skipped only for the
            // loading report, so listeners must check the data themselves.
            if (it.status != ResultStatus.LOADING) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.PDF_FILES.key))
            }
        }
    }
}
