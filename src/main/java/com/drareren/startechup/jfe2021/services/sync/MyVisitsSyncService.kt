/*
 * Queues a job that pulls the attendee's my-visits list and writes it into the stored sessions,
 * exhibitors and faculties in one Realm transaction. Each stored item is matched to a visit by id.
 * Being listed sets its favorite flag, and the visit's notes replace its note. Screens are told
 * only when the transaction ran.
 */
package com.drareren.startechup.jfe2021.services.sync

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.drareren.startechup.jfe2021.api.response.MyVisit
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Session
import io.realm.Realm

/**
 * Brings the signed-in attendee's my-visits from the server into the stored sessions, exhibitors and
 * speakers: the listed ones are marked (with their notes), the others unmarked; then tells the screens.
 */
class MyVisitsSyncService : BaseSyncService() {

    companion object {
        fun start(context: Context) {
            // Job id 2 keeps this job apart from the document sync.
            JobIntentService.enqueueWork(context, MyVisitsSyncService::class.java, 2, Intent())
        }
    }

    override val syncKey: String
        get() = "myvisits"

    override fun onHandleWork(intent: Intent) {
        super.onHandleWork(intent)
        val signHash = preferences.get<String>(PreferenceStore.HashField.SIGNHASH)
        // Without a sign hash the job stops here, and nothing is changed or broadcast.
        if (signHash.isNullOrEmpty()) return
        // A network failure or an empty body ends the job without touching stored data.
        val visits = try {
            repository.getApi().getMyVisits(signHash).execute().body()
        } catch (error: Exception) {
            null
        } ?: return
        // All three kinds of item are updated in one transaction, so they change together or not
        // at all.
        Realm.getDefaultInstance().executeTransaction { realm ->
            mark(realm.where(Session::class.java).findAll(), visits.sessions, { it.id }) { session, visit ->
                session.favorite = visit != null
                // A visit without notes keeps the item's existing note rather than clearing it.
                visit?.notes?.let { session.note = it }
                realm.insertOrUpdate(session)
            }
            // The exhibitor's id is turned into a string to match the string keys built in mark.
            mark(realm.where(Exhibitor::class.java).findAll(), visits.exhibitors, { it.id?.toString() }) { exhibitor, visit ->
                exhibitor.favorite = visit != null
                visit?.notes?.let { exhibitor.note = it }
                realm.insertOrUpdate(exhibitor)
            }
            mark(realm.where(Faculty::class.java).findAll(), visits.faculties, { it.num }) { faculty, visit ->
                faculty.favorite = visit != null
                visit?.notes?.let { faculty.note = it }
                realm.insertOrUpdate(faculty)
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SyncType.MY_VISITS.key))
    }

    // hands each item its visit from the server's list (null when it is not listed)
    private fun <T> mark(items: List<T>, visits: List<MyVisit>?, idOf: (T) -> String?, apply: (T, MyVisit?) -> Unit) {
        // The visits are keyed by id as a string. If an id appears twice, the later visit wins. An
        // item with a null id matches a visit whose id is null.
        val byId = visits.orEmpty().associateBy { it.id?.toString() }
        items.forEach { apply(it, byId[idOf(it)]) }
    }
}
