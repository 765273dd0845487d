package com.drareren.startechup.jfe2021.repository

import com.drareren.startechup.jfe2021.api.K4EApi
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.api.response.SessionsResponse
import com.drareren.startechup.jfe2021.api.response.SplashRefResponse
import com.drareren.startechup.jfe2021.api.response.SplashResponse
import com.drareren.startechup.jfe2021.device.Checks
import com.drareren.startechup.jfe2021.model.Credit
import com.drareren.startechup.jfe2021.model.Genre
import com.drareren.startechup.jfe2021.model.Session
import com.drareren.startechup.jfe2021.model.Settings
import com.drareren.startechup.jfe2021.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.preferences.PreferenceStore.HashField
import com.drareren.startechup.jfe2021.preferences.PreferenceStore.SignField
import com.drareren.startechup.jfe2021.repository.resource.ApiBoundResource
import io.realm.Realm
import io.realm.RealmList
import io.realm.kotlin.where
import retrofit2.Call

class MusicRepository(
    private val preferences: PreferenceStore,
    private val api: K4EApi,
    private val executors: AppExecutors
) {

    companion object {

        // For Singleton instantiation
        @Volatile private var instance: MusicRepository? = null

        /**
         * The arguments of the first call build the single instance, and later calls return it
         * unchanged. The second null check inside the lock stops two threads from each creating
         * one.
         */
        fun getInstance(pref: PreferenceStore, musicZeppelinApi: K4EApi,
                        executors: AppExecutors) =
            instance ?: synchronized(this) {
                instance ?: MusicRepository(pref, musicZeppelinApi, executors)
                    .also { instance = it }
            }
    }

    fun loadTracks(callback: ((Resource<List<Session>>) -> Unit)) {

        object : ApiBoundResource<SplashRefResponse, List<Session>, SessionsResponse>(executors, callback) {

            override fun createCall(): Call<SessionsResponse> {
                return api.getSessions(getCacheKey())
            }

            override fun createSignHashCall() : Call<SplashRefResponse> {
                return api.getSignHash(getCacheKey())
            }

            override fun loadFromDb(realm: Realm): List<Session> {
                val query = realm.where<Session>()
                query.filterSessionQuery()
                return query.findAll()
            }

            override fun saveCallResult(item: SessionsResponse?, realm: Realm, result: SplashRefResponse?) {
                val sessions = item?.sessions
                // Attach each session's room and replace its credits with the matching tag data
                val realmItem = item?.let { respItem ->
                    sessions?.map { session ->
                        session.apply {
                            this.cover = respItem.rooms?.firstOrNull { room -> room.id == session.id }

                            val credits = RealmList<Credit>().also {
                                // A credit whose id matches a tag is rebuilt with that tag's name
                                // and color. Credits with no match are kept as they are, and a
                                // null credit list becomes an empty one.
                                it.addAll(session.credits?.map { credit ->
                                    val tag = respItem.tags?.firstOrNull { tag -> tag.id == credit.id }
                                    if (tag != null) Credit(credit.id, tag.name, tag.color) else credit
                                } ?: emptyList())
                            }
                            this.credits = credits
                        }
                    }
                }

                // If the response is null, all three persist calls receive null.
                persistSessionLabels(realmItem, realm)
                persistCategories(realmItem, realm)
                // Rooms are persisted as categories too, alongside the sessions.
                persistCategories(item?.rooms, realm)

                // The new sign hash is saved only after the sessions are persisted, so a failure
                // before this point leaves the old hash and the next load fetches again.
                preferences.update(signHash = result?.signHash)
            }

            /**
             * Refetch when the stored sessions hash differs from the server's sign hash, or when
             * nothing is cached yet.
             */
            override fun shouldFetch(
                item: List<Session>?,
                result: SplashRefResponse?
            ): Boolean =
                !Checks.equalStrings(preferences[HashField.SESSIONS], result?.signHash)
                        || isListEmpty(item)
        }
    }

    fun loadGenres(callback: (List<Genre>) -> Unit) {

        // The callback runs inside the write transaction on the calling thread and receives
        // results from this Realm instance.
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val query = realm.where<Genre>()
                callback(query.findAll())
            }
        })
    }

    fun loadLatestTrack(callback: (Resource<Settings>) -> Unit) {

        object : ApiBoundResource<SplashRefResponse, Settings, Settings>(executors, callback) {

            override fun createCall(): Call<Settings> {
                return api.getSettings(getCacheKey())
            }

            override fun createSignHashCall() : Call<SplashRefResponse> {
                return api.getSignHash(getCacheKey())
            }

            override fun loadFromDb(realm: Realm): Settings? {
                val query = realm.where<Settings>()
                return query.findFirst()
            }

            override fun saveCallResult(item: Settings?, realm: Realm, result: SplashRefResponse?) {
                saveRealmItem(item, realm)
                preferences.update(bgColor = result?.backgroundColor)
            }

            /**
             * Refetch when the stored value differs from the server's, or when no Settings row
             * exists yet.
             */
            override fun shouldFetch(
                item: Settings?,
                result: SplashRefResponse?
            ): Boolean =
                !Checks.equalStrings(preferences[HashField.HOME], result?.backgroundColor)
                        || isNullValue(item)
        }
    }

    /**
     * The callback fires at most once, and only when at least one stored session matches the
     * query.
     */
    fun notifyIfNotEmpty(callback: () -> Unit) {

        Realm.getDefaultInstance()
            .executeTransaction { r ->
                r.where<Session>()
                    .apply { applySessionQuery() }
                    .findFirst()?.run { callback() }
            }
    }

    fun loadCharts(callback: (Resource<SplashResponse>) -> Unit) {

        // This result is not cached; every call goes to the network.
        api.getSplash().dispatchResult(callback)
    }

    fun loadSignHash2(callback: (Resource<SplashRefResponse>) -> Unit) {

        api.getSignHash(preferences[SignField.SIGNHASH]).dispatchResult(callback)
    }
}
