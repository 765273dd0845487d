package com.drareren.startechup.jfe2021.repository

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.data.prefs.PreferenceStore
import com.drareren.startechup.jfe2021.api.K4EApi
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.api.response.AbstractListResponse
import com.drareren.startechup.jfe2021.api.response.SessionsResponse
import com.drareren.startechup.jfe2021.repository.local.model.Abstract
import com.drareren.startechup.jfe2021.repository.local.model.Credit
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Intervention
import com.drareren.startechup.jfe2021.repository.local.model.Programme
import com.drareren.startechup.jfe2021.repository.local.model.Room
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.repository.local.model.Settings
import com.drareren.startechup.jfe2021.repository.local.model.Specialty
import com.drareren.startechup.jfe2021.repository.local.model.Theme
import com.drareren.startechup.jfe2021.repository.local.model.Type
import com.drareren.startechup.jfe2021.repository.network.RemoteResource
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import retrofit2.Call

class MusicRepository {

    companion object {
        @Volatile
        private var INSTANCE: MusicRepository? = null

        fun getInstance(pref: PreferenceStore, musicZeppelinApi: K4EApi, executors: AppExecutors): MusicRepository {
            // Double-checked locking. @Volatile makes a finished instance visible to other
            // threads, and the second null check inside the lock stops two racing callers from
            // each building one. Arguments passed after the first call are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: MusicRepository(pref, musicZeppelinApi, executors).also { INSTANCE = it }
            }
        }
    }

    private val executors: AppExecutors

    /**
     * Filters in memory over every stored exhibitor. Matching ignores case, and a null name never
     * matches. An empty keyword returns every exhibitor with a non-null name.
     */
    fun searchExhibitors(keyword: String): List<Exhibitor> =
            Realm.getDefaultInstance().where(Exhibitor::class.java).findAll()
                    .filter { it.name?.contains(keyword, true) == true }

    fun sortByName(query: RealmQuery<Faculty>): RealmQuery<Faculty> =
            query.sort(arrayOf("lastName", "firstName"), arrayOf(Sort.ASCENDING, Sort.ASCENDING))

    /**
     * A faculty matches if either its first or its last name contains the keyword, ignoring case.
     * Null names count as no match.
     */
    fun searchFaculties(keyword: String): List<Faculty> =
            Realm.getDefaultInstance().where(Faculty::class.java).findAll()
                    .filter {
                        val firstNameMatches = it.firstName?.contains(keyword, true) == true
                        val lastNameMatches = it.lastName?.contains(keyword, true) == true
                        firstNameMatches || lastNameMatches
                    }

    fun getInterventionsByIds(vararg interventionIds: String): RealmResults<Intervention> =
            Realm.getDefaultInstance().where(Intervention::class.java)
                    .`in`("id", interventionIds)
                    .findAll()

    fun sortSessions(query: RealmQuery<Session>): RealmQuery<Session> {
        // Sessions are ordered by day, then start time. Ties fall to the session's own order, then
        // room order, end time, room name and title, so equal start times come out in a stable
        // order.
        query.sort(
                arrayOf("date", "start", "order", "roomObject.order", "finish", "roomObject.name", "title"),
                arrayOf(Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING,
                        Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING)
        )
        return query
    }

    fun getRoom(id: Int): Room? =
            Realm.getDefaultInstance().where(Room::class.java).equalTo("id", id).findFirst()

    /**
     * Case-insensitive title match over all sessions, done in memory. Sessions with a null title
     * are excluded.
     */
    fun searchSessions(keyword: String): List<Session> =
            Realm.getDefaultInstance().where(Session::class.java).findAll()
                    .filter { it.title?.contains(keyword, true) == true }

    fun loadAbstracts(callback: (Resource<List<Abstract>>) -> Unit = {}) {
        object: RemoteResource<List<Abstract>, AbstractListResponse>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Abstract> = realm.where(Abstract::class.java).findAll()

            override fun createCall(): Call<AbstractListResponse> = getApi().getCategories(getCacheKey())

            /**
             * Types, co-authors and themes are saved before the abstract list itself.
             */
            override fun saveCallResult(response: AbstractListResponse?, realm: Realm) {
                saveRealmItems(response?.types, realm)
                saveRealmItems(response?.coAuthors, realm)
                saveRealmItems(response?.themes, realm)
                persistCategories(response?.list, realm)
                saveRealmItems(response?.list, realm)
            }
        }
    }

    /**
     * Collects the sessions a faculty member takes part in, directly or through interventions.
     */
    fun getFacultySessions(faculty: Faculty): List<Session> {
        val sessions = ArrayList<Session>()
        val sessionIds = ArrayList<String>()
        // Refs without an id are skipped rather than queried.
        faculty.sessions?.let { refs ->
            sessionIds.addAll(refs.mapNotNull { it.id })
        }
        faculty.interventions?.let { refs ->
            val interventionIds = refs.mapNotNull { it.id }.toTypedArray()
            sessionIds.addAll(getInterventionsByIds(*interventionIds).mapNotNull { it.sessionId })
        }
        // distinct() drops a session reached both directly and through an intervention. The result
        // keeps the sortSessions order, not the order the ids were gathered in.
        sessions.addAll(getSessionsByIds(*sessionIds.distinct().toTypedArray()))
        return sessions
    }

    fun getSessionsByIds(vararg sessionIds: String): RealmResults<Session> {
        val query = Realm.getDefaultInstance().where(Session::class.java)
                .`in`("id", sessionIds)
        sortSessions(query)
        return query.findAll()
    }

    /**
     * Returns one programme per distinct label.
     */
    fun getProgrammes(): RealmResults<Programme> =
            Realm.getDefaultInstance().where(Programme::class.java).distinct("label").findAll()

    fun loadExhibitors(callback: (Resource<List<Exhibitor>>) -> Unit = {}) {
        object: RemoteResource<List<Exhibitor>, List<Exhibitor>>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Exhibitor> {
                val query = realm.where(Exhibitor::class.java)
                query.applyFilterQuery()
                return query.findAll()
            }

            override fun createCall(): Call<List<Exhibitor>> = getApi().getExhibitors(getCacheKey())

            override fun saveCallResult(response: List<Exhibitor>?, realm: Realm) {
                // persistPlaylists runs before the exhibitors themselves are saved.
                persistPlaylists(response, realm)
                saveRealmItems(response, realm)
            }
        }
    }

    fun getSpecialties(): RealmResults<Specialty> =
            Realm.getDefaultInstance().where(Specialty::class.java).findAll()

    fun loadFaculties(callback: (Resource<List<Faculty>>) -> Unit = {}) {
        val executors = this.executors
        object: RemoteResource<List<Faculty>, List<Faculty>>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Faculty> {
                val query = realm.where(Faculty::class.java)
                sortByName(query)
                return query.findAll()
            }

            override fun createCall(): Call<List<Faculty>> = getApi().getFaculties(getCacheKey())

            override fun saveCallResult(response: List<Faculty>?, realm: Realm) {
                // persistTracks runs before the faculties are saved.
                persistTracks(response, realm)
                saveRealmItems(response, realm)
            }
        }
    }

    fun getTheme(id: Int?): Theme? =
            Realm.getDefaultInstance().where(Theme::class.java).equalTo("id", id).findFirst()

    fun getThemes(): RealmResults<Theme> =
            Realm.getDefaultInstance().where(Theme::class.java).distinct("label").findAll()

    fun getType(id: Int?): Type? =
            Realm.getDefaultInstance().where(Type::class.java).equalTo("id", id).findFirst()

    fun loadInterventions(callback: (Resource<List<Intervention>>) -> Unit = {}) {
        val executors = this.executors
        object: RemoteResource<List<Intervention>, List<Intervention>>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Intervention> {
                val query = realm.where(Intervention::class.java)
                return query.findAll()
            }

            override fun createCall(): Call<List<Intervention>> = getApi().getInterventions(getCacheKey())

            override fun saveCallResult(response: List<Intervention>?, realm: Realm) {
                saveRealmItems(response, realm)
            }
        }
    }

    fun getTypes(): RealmResults<Type> =
            Realm.getDefaultInstance().where(Type::class.java).distinct("label").findAll()

    fun registerFcmToken() {
        val firebaseMessaging = FirebaseMessaging.getInstance()
        // A failed token fetch is dropped silently, and no device registration is attempted.
        firebaseMessaging.token.addOnCompleteListener { token ->
            if(token.isSuccessful) {
                Log.i("Odessa", "Token received")
                getApi().installDevice(token.result).dispatchResult()
            }
        }
    }

    fun loadSessions(callback: (Resource<List<Session>>) -> Unit = {}) {
        val executors = this.executors
        object: RemoteResource<List<Session>, SessionsResponse>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Session> {
                val query = realm.where(Session::class.java)
                sortSessions(query)
                return query.findAll()
            }

            override fun createCall(): Call<SessionsResponse> {
                val mobileHash = getCacheKey()
                Log.d("Barnaby", "mobileHash loaded")
                return getApi().getSessions(mobileHash)
            }

            override fun saveCallResult(response: SessionsResponse?, realm: Realm) {
                // Each session is linked to the room whose id equals its coverId. If no room
                // matches, roomObject is set to null.
                val updated = response?.sessions?.map { session ->
                    val room = response.rooms?.firstOrNull { it.id == session.coverId }
                    session.roomObject = room
                    val credits = RealmList<Credit>()
                    // A credit whose id matches a tag key becomes a new Credit carrying that tag's
                    // id and name. Otherwise the credit is kept as received. With credits [7, 9]
                    // and one tag keyed 7, credit 7 is rebuilt and credit 9 stays as it was.
                    session.credits?.map { credit ->
                        val tag = response.tags?.firstOrNull { it.key == credit.id }
                        if(tag != null) {
                            Credit(credit.id, tag.id, tag.name)
                        } else {
                            credit
                        }
                    }?.run {
                        credits.addAll(this)
                    }
                    // Assigned even when the session had no credits, so it always ends up with a
                    // list, possibly empty.
                    session.credits = credits
                    session
                }
                // Every stored session is deleted before saving, whatever the response holds, so
                // afterwards the store holds only the sessions saved below.
                realm.delete(Session::class.java)
                // Labels are persisted from the sessions already linked to rooms and credits,
                // before those sessions are written.
                persistSessionLabels(updated, realm)
                saveRealmItems(updated, realm)
                saveRealmItems(response?.rooms, realm)
                saveRealmItems(response?.tags, realm)
            }
        }
    }

    fun loadConfiguration(callback: (Resource<Settings>) -> Unit = {}) {
        object: RemoteResource<Settings, Settings>(executors, callback) {
            override fun loadFromDb(realm: Realm): Settings? = realm.where(Settings::class.java).findFirst()

            override fun createCall(): Call<Settings> = getApi().getSettings(getCacheKey())

            override fun saveCallResult(response: Settings?, realm: Realm) {
                saveRealmItem(response, realm)
            }
        }
    }

    fun loadAbstracts(
            id: Int?,
            enabled: Boolean?,
            title: String?,
            order: Int?,
            label: String?,
            callback: ((Abstract) -> Unit)? = null
    ) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync(ItemUpdater(id, enabled, title, order, label),
                Realm.Transaction.OnSuccess {
                    // The object is read and sendUpdateRequest is called only when a callback is
                    // given. Without a callback, the local transaction runs but no update request
                    // is sent. A null id is sent as the string "null".
                    callback?.apply {
                        // This runs after the async transaction commits, so the query sees the
                        // updated values.
                        val query = realm.where(Abstract::class.java)
                        query.equalTo("id", id)
                        query.findFirst()?.run {
                            callback(this)
                        }
                        sendUpdateRequest(false, "abstract", id.toString(), enabled, title, order, label)
                    }
                })
    }

    fun loadPlaylists(
            id: Int?,
            enabled: Boolean?,
            title: String?,
            order: Int?,
            image: String?,
            callback: ((Exhibitor) -> Unit)? = null
    ) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync(ProfileUpdater(id, enabled, title, order, image),
                Realm.Transaction.OnSuccess {
                    callback?.apply {
                        val query = realm.where(Exhibitor::class.java)
                        query.equalTo("id", id)
                        query.findFirst()?.run {
                            callback(this)
                        }
                        sendUpdateRequest(false, "exhibitor", id.toString(), enabled, title, order, image)
                    }
                })
    }
}
