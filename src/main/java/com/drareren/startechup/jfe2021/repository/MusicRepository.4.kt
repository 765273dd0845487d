package com.drareren.startechup.jfe2021.repository

import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.core.device.stripDiacritics
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.api.ApiResult
import com.drareren.startechup.jfe2021.repository.api.ApiService
import com.drareren.startechup.jfe2021.api.response.LoginResponse
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.ui.widgets.SearchView
import io.realm.Realm
import io.realm.RealmResults

class MusicRepository(private val preferences: PreferenceStore, private val api: ApiService, private val executors: AppExecutors) {

    private fun findAllAbstracts(realm: Realm): RealmResults<AbstractEntry> {
        return realm.where(AbstractEntry::class.java).findAll()
    }

    /**
     * Copies the favorite flag onto each session from the first stored entry with the same id; a
     * null list is returned as null.
     */
    private fun attachSessionLabels(list: List<Session>?, realm: Realm): List<Session>? {
        list.forEachMatching(findAllRooms(realm), { session, stored -> session.id == stored.id }) { session, stored ->
            session.favorite = stored.favorite
        }
        return list
    }

    // For every item, applies [apply] to the first candidate accepted by [matches], if there is one.
    private fun <T> List<T>?.forEachMatching(
        candidates: List<T>?,
        matches: (T, T) -> Boolean,
        apply: (T, T) -> Unit
    ): List<T>? {
        this?.forEach { source ->
            candidates
                ?.firstOrNull { matches(source, it) }
                ?.let { target -> apply(source, target) }
        }
        return this
    }

    private fun sendWithSignHash(
        flag: Boolean,
        primary: String,
        secondary: String,
        detail: String,
        onComplete: () -> Unit
    ) {
        // This is always a HashField, so the value is read from the hash preferences.
        val field: PreferenceStore.BaseField =
            PreferenceStore.HashField.SIGNHASH
        val store = this@MusicRepository.preferences
        val signHash: String? =
            when (field) {
                is PreferenceStore.StringField -> store.stringPreferences()
                is PreferenceStore.HashField -> store.hashPreferences()
                is PreferenceStore.LongField -> store.longPreferences()
                is PreferenceStore.BooleanField -> store.booleanPreferences()
                is PreferenceStore.IntField -> store.intPreferences()
                else -> {
                    throw IllegalArgumentException("Must choice BaseField class")
                }
            }.getString(field.get(), null)
        // With a stored sign hash, the request waits for a messaging token first; if that token
        // fails, nothing is sent and onComplete is not called.
        if (signHash != null && signHash.isNotEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener { token ->
                if (!token.isSuccessful) {
                    return@addOnCompleteListener
                }
                sendSignedRequest(primary, secondary, flag, null, detail, true, null, signHash, null, onComplete)
            }
        } else {
            sendSignedRequest(primary, secondary, null, null, detail, false, null, null, null, onComplete)
        }
    }

    /**
     * Returns null when no filter has this type, so the caller treats the field as unconstrained
     * rather than failed.
     */
    private fun containsLabelValue(field: String, value: String, filters: List<SearchView.SearchFilter>?): Boolean? {
        val values =
            filters
                ?.asSequence()
                ?.filter { filter -> filter.type == field }
                ?.map { filter -> filter.title }
                ?.toList()
        if (values != null && !values.isEmpty()) {
            return values.contains(value)
        }
        return null
    }

    private fun <T> isNullOrEmptyList(list: List<T>?): Boolean {
        // A null list counts as empty.
        return list?.isEmpty() ?: true
    }

    private fun <T> isNull(value: T): Boolean {
        return value == null
    }

    // Fields without a usable value are skipped; a single failing field rejects the session.
    private fun matchesFilters(
        session: Session,
        fields: List<String>,
        filters: List<SearchView.SearchFilter>?
    ): Boolean {
        // Stays null until some field both has a value and has filters of its type; a session with
        // no such field is rejected.
        var matched: Boolean? = null
        // Example: with filters room=A and tag=X, a session in room A without tags passes, but one
        // in room B fails at once.
        for (field in fields) {
            val fieldMatch: Boolean =
                when (field) {
                    "labelCategorySession" -> {
                        val label = session.labelCategorySession
                        if (label.isNullOrEmpty()) continue
                        containsLabelValue(field, label.stripDiacritics(), filters) ?: continue
                    }
                    "labelThemeSession" -> {
                        val theme = session.labelThemeSession
                        if (theme.isNullOrEmpty()) continue
                        containsLabelValue(field, theme.stripDiacritics(), filters) ?: continue
                    }
                    "labelTypeSession" -> {
                        val type = session.labelTypeSession
                        if (type.isNullOrEmpty()) continue
                        containsLabelValue(field, type.stripDiacritics(), filters) ?: continue
                    }
                    "tag" -> {
                        val tags = session.tag
                        if (tags.isNullOrEmpty()) continue
                        val filterValues =
                            filters
                                ?.asSequence()
                                ?.filter { filter -> filter.type == field }
                                ?.map { filter -> filter.title }
                                ?.toList()
                        // No tag filters selected, so tags do not constrain this session.
                        if (filterValues.isNullOrEmpty()) continue
                        // Tag names are stripped of diacritics before comparing, as the filter
                        // titles are compared as given.
                        val tagNames = session.tag?.map { tag -> tag.name?.stripDiacritics() } ?: emptyList()
                        filterValues.intersect(tagNames).isNotEmpty()
                    }
                    "room" -> {
                        val room = session.room
                        if (room.isNullOrEmpty()) continue
                        containsLabelValue(field, room.stripDiacritics(), filters) ?: continue
                    }
                    else -> continue
                }
            matched = fieldMatch
            if (!fieldMatch) {
                return false
            }
        }
        return matched ?: false
    }

    /**
     * True as soon as one listed field contains the query, ignoring case; fields not listed below
     * are skipped.
     */
    private fun matchesQuery(query: String, session: Session, fields: List<String>): Boolean {
        var result = false
        for (field in fields) {
            val fieldMatch =
                when (field) {
                    "tag" -> {
                        val tags = session.tag
                        // Counts tags whose stripped name contains the query; a null tag list
                        // counts as zero.
                        val count =
                            tags?.count { tag ->
                                tag.name?.stripDiacritics()?.contains(query, true) == true
                            } ?: 0
                        count > 0
                    }
                    "title" -> {
                        val found = session.title?.stripDiacritics()?.contains(query, true)
                        found ?: false
                    }
                    "summary" -> {
                        val found = session.summary?.stripDiacritics()?.contains(query, true)
                        found ?: false
                    }
                    "labelCategorySession" -> {
                        // A missing label becomes an empty string, which matches only an empty
                        // query.
                        val label = session.labelCategorySession?.stripDiacritics() ?: ""
                        label.contains(query, true)
                    }
                    "labelThemeSession" -> {
                        val label = session.labelThemeSession?.stripDiacritics() ?: ""
                        label.contains(query, true)
                    }
                    "labelTypeSession" -> {
                        val label = session.labelTypeSession?.stripDiacritics() ?: ""
                        label.contains(query, true)
                    }
                    "room" -> {
                        val found = session.room?.stripDiacritics()?.contains(query, true)
                        found ?: false
                    }
                    else -> continue
                }

            if (fieldMatch) {
                result = true
                break
            }
        }

        return result
    }

    fun login(username: String, password: String, callback: (ApiResult<LoginResponse>) -> Unit) {
        // If no token is obtained, the login is not sent and the callback is never invoked.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { token ->
            if (!token.isSuccessful) {
                return@addOnCompleteListener
            }
            enqueue(api.login(username, password, token.result), callback)
        }
    }

    fun registerDeviceToken(title: String) {
        // Without a token nothing is registered.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { token ->
            if (!token.isSuccessful) {
                return@addOnCompleteListener
            }
            enqueue(api.sendDeviceToken(token.result, title))
        }
    }

    /**
     * Deletes every object in the default Realm in one transaction.
     */
    fun clearAll() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm.deleteAll() }
    }

    /**
     * Runs on the disk IO executor, not the caller's thread.
     */
    fun executeAsync(async: () -> Unit) {
        executors.diskIO().execute { async() }
    }

    fun clearFavorites() {
        Realm.getDefaultInstance().executeTransaction { }
        val sessions = Realm.getDefaultInstance()
            .where(Session::class.java)
            .equalTo("favorite", true)
            .findAll()
        // Each object is cleared in its own transaction.
        for (session in sessions) {
            Realm.getDefaultInstance().executeTransaction { session.favorite = false }
        }
        val faculty = Realm.getDefaultInstance()
            .where(Faculty::class.java)
            .equalTo("favorite", true)
            .findAll()
        for (member in faculty) {
            Realm.getDefaultInstance().executeTransaction { member.favorite = false }
        }
        val exhibitors = Realm.getDefaultInstance()
            .where(Exhibitor::class.java)
            .equalTo("favorite", true)
            .findAll()
        for (exhibitor in exhibitors) {
            Realm.getDefaultInstance().executeTransaction { exhibitor.favorite = false }
        }
        val abstracts = Realm.getDefaultInstance()
            .where(AbstractEntry::class.java)
            .equalTo("favorite", true)
            .findAll()
        for (entry in abstracts) {
            Realm.getDefaultInstance().executeTransaction { entry.favorite = false }
        }
    }

    companion object {

        @Volatile
        private var instance: MusicRepository? = null

        fun getInstance(
            pref: PreferenceStore,
            musicZeppelinApi: ApiService,
            executors: AppExecutors
        ): MusicRepository =
            instance ?: synchronized(this) {
                instance ?: MusicRepository(pref, musicZeppelinApi, executors).also { instance = it }
            }
    }
}
