package com.drareren.startechup.jfe2021.repository

import com.drareren.startechup.jfe2021.device.Checks
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.api.EventApi
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.api.response.EventData
import com.drareren.startechup.jfe2021.repository.local.model.Album
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Intervention
import com.drareren.startechup.jfe2021.repository.local.model.Message
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.repository.resource.ApiBoundResource
import com.drareren.startechup.jfe2021.repository.resource.ApiResource
import io.realm.Realm
import n.d_2

/**
 * Loads event data from the API and keeps it in the local Realm store.
 */
class MusicRepository(private val cache: PreferenceStore,
                      private val musicZeppelinApi: EventApi,
                      private val executors: AppExecutors) {

    companion object {

        /**
         * Volatile makes the instance set inside the lock visible to threads that read it without
         * locking.
         */
        @Volatile
        private var instance: MusicRepository? = null

        /**
         * Only the first call's arguments are used; once the instance exists, later arguments are
         * ignored.
         */
        fun getInstance(pref: PreferenceStore, musicZeppelinApi: EventApi, executors: AppExecutors) =
            instance ?: synchronized(this) {
                instance ?: MusicRepository(pref, musicZeppelinApi, executors).also {
                    instance = it
                }
            }
    }


    /**
     * Exhibitors are checked against the timestamp from the home data, so the list is downloaded
     * only when it changed or nothing is stored.
     */
    fun fetchExhibitors(callback: (Resource<List<Exhibitor>>) -> Unit) {
        object : ApiBoundResource<EventData, List<Exhibitor>, List<Exhibitor>> (executors, callback) {

            override fun createCall(): d_2<List<Exhibitor>> {
                return musicZeppelinApi.getExhibitors(cacheKey)
            }

            override fun createMetaCall(): d_2<EventData> {
                return musicZeppelinApi.getHomeData(cacheKey)
            }

            override fun loadFromDb(realm: Realm): List<Exhibitor> {
                return realm.T0(Exhibitor::class.java).apply { applyFilterQuery(this) }.k()
            }

            override fun shouldFetch(data: List<Exhibitor>?, metaData: EventData?): Boolean {
                // Fetch again when the stored exhibitors timestamp differs from the one the server
                // reports, or when nothing is stored locally.
                return !Checks.areEqual(
                        cache.getField<String>(PreferenceStore.StringField.EXHIBITORS), metaData?.exhibitorsUpdatedAt
                ) || isListEmpty<Exhibitor>(data)
            }

            override fun saveCallResult(items: List<Exhibitor>?, realm: Realm, metaData: EventData?) {
                persistPlaylists(items, realm)

                saveRealmItems(items, realm)

                // The timestamp is written last, so it is only stored once this call's items have
                // been saved.
                cache.saveLastUpdates(exhibitorsLastUpdate = metaData?.exhibitorsUpdatedAt)
            }
        }
    }

    fun updateDocumentDate(docId: String, oldDate: String) {
        Realm.getDefaultInstance()
                .F0(
                        PinUpdater(
                                docId,
                                oldDate
                        )
                )
    }

    fun fetchFaculty(callback: (Resource<List<Faculty>>) -> Unit) {
        object : ApiBoundResource<EventData, List<Faculty>, List<Faculty>>(executors, callback) {
            override fun createCall(): d_2<List<Faculty>> {
                return musicZeppelinApi.getFaculties(cacheKey)
            }

            override fun createMetaCall(): d_2<EventData> {
                return musicZeppelinApi.getHomeData(cacheKey)
            }

            override fun loadFromDb(realm: Realm): List<Faculty> {
                return realm.T0(Faculty::class.java).apply { sortByName(this) }.k()
            }

            override fun shouldFetch(data: List<Faculty>?, metaData: EventData?): Boolean {
                // Same rule as for exhibitors, using the faculty timestamp.
                return !Checks.areEqual(
                        cache.getField<String>(PreferenceStore.StringField.FACULTY), metaData?.facultyUpdatedAt
                ) || isListEmpty<Faculty>(data)
            }

            override fun saveCallResult(items: List<Faculty>?, realm: Realm, metaData: EventData?) {
                persistTracks(items, realm)

                saveRealmItems(items, realm)

                // Written after the items, so a later shouldFetch sees the timestamp of the data
                // just stored.
                cache.saveLastUpdates(facultyLastUpdate = metaData?.facultyUpdatedAt)
            }
        }
    }

    fun fetchSessionsWithLabel(
        sessionId: String?,
        isMerchantButton: Boolean?,
        playlistName: String?,
        totalTracks: Int?,
        artFileLocation: String?,
        callback: ((Session?) -> Unit)?
    ) {

        val realm = Realm.getDefaultInstance()

        realm.G0({ thread ->

            val playlist = thread.T0(Session::class.java)
                    .i("id", sessionId)
                    .l()

            playlist?.let {
                isMerchantButton?.let { isMerch ->
                    it.setMerchantButton(isMerch)
                }

                playlistName?.let { name ->
                    it.setPlaylistName(name)
                }

                totalTracks?.let { tracks ->
                    it.setTotalTracks(tracks)
                }

                artFileLocation?.let { artLocation ->
                    it.setArtFileLocation(artLocation)
                }

                // A field changes only when its argument is non-null; if no session has this id,
                // nothing is written.
                thread.Q0(it)
            }

        }, SessionLoader(realm, this, sessionId, isMerchantButton, playlistName, totalTracks, artFileLocation, callback)
        )
    }

    /**
     * Looks up faculties linked to any of the given intervention ids.
     */
    fun fetchInterventionsByIds(interventionIds: Array<String>, callback: (Resource<List<Faculty>>)->Unit) {
        object : ApiResource<List<Faculty>,List<Faculty>>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Faculty> {
                val playlistTracks = realm.T0(Faculty::class.java)
                        .p(Faculty::interventions.name+"."+Intervention::id.name, interventionIds)
                        .k()
                return playlistTracks
            }

            override fun createCall(): d_2<List<Faculty>> {
                return musicZeppelinApi.getFaculties(cacheKey)
            }

            /**
             * Fetch only when no stored faculty matches the ids. The call downloads the full
             * faculty list, and the query then filters it locally.
             */
            override fun shouldFetch(data: List<Faculty>?): Boolean = isListEmpty<Faculty>(data)

            override fun saveCallResult(items: List<Faculty>?, realm: Realm) {
                persistTracks(items, realm)
                saveRealmItems(items, realm)
            }
        }
    }

    /**
     * Looks up faculties linked to the session with this id; a null id is passed to the query as
     * it is.
     */
    fun fetchBySessionId(playlistId: String?, callback: (Resource<List<Faculty>>) -> Unit) {
        object : ApiResource<List<Faculty>, List<Faculty>> (executors, callback){

            override fun loadFromDb(realm: Realm): List<Faculty> {
                val playlistTracks = realm.T0(Faculty::class.java)
                        .i(Faculty::sessions.name+"."+Session::id.name, playlistId)
                        .k()
                return playlistTracks
            }

            override fun createCall(): d_2<List<Faculty>> {
                return musicZeppelinApi.getFaculties(cacheKey)
            }

            /**
             * The server has no per-session call, so an empty result downloads every faculty.
             */
            override fun shouldFetch(data: List<Faculty>?): Boolean = isListEmpty<Faculty>(data)

            override fun saveCallResult(items: List<Faculty>?, realm: Realm) {
                persistTracks(items, realm)
                saveRealmItems(items, realm)
            }


        }
    }

    fun sendSignedRequest(
        playlistId: String?,
        trackId: String?,
        isLike: Boolean?,
        isDislike: Boolean?,
        playlistTrackId: String?,
        isFavourite: Boolean?,
        playOrder: Int?,
        reason: String?,
        past: Boolean?,
        callback: (() -> Unit)?
    ) {
        val realm = Realm.getDefaultInstance()
        // The key joins both ids with a dot, e.g. "p1" and "t7" give "p1.t7"; a null id shows up
        // as the text "null", e.g. "p1.null".
        val favouriteToken = realm.T0(Album::class.java)
                .i("id", "$playlistId.$trackId")
                .l()
        realm.e()
        // Delete or update an entry only if one already exists under the combined key; otherwise a
        // new one is created with the given values.
        if (favouriteToken != null) {
            // An entry is removed when the flag being set joins two flags that are already set
            if (isDislike == true && favouriteToken.isFavourite() == true && favouriteToken.isPast() == true
                    || isFavourite == true && favouriteToken.isDisliked() == true && favouriteToken.isPast() == true
                    || past == true && favouriteToken.isDisliked() == true && favouriteToken.isFavourite() == true) {
                favouriteToken.T1()
            } else {

                // Only non-null arguments overwrite a field, so a caller can change one flag, such
                // as past, and leave the rest as stored.
                isLike?.let {
                    favouriteToken.setLiked(it)
                }

                isDislike?.let {
                    favouriteToken.setDisliked(it)
                }

                playlistTrackId?.let {
                    favouriteToken.setPlaylistTrackId(it)
                }

                isFavourite?.let {
                    favouriteToken.setFavourite(it)
                }

                playOrder?.let {
                    favouriteToken.setPlayOrder(it)
                }

                reason?.let {
                    favouriteToken.setReason(it)
                }

                past?.let {
                    favouriteToken.setPast(it)
                }

                realm.Q0(favouriteToken)
            }
        } else {
            // Need to create and save new album to Realm
            val newFavouriteToken = Album(
                    "$playlistId.$trackId",
                    playlistId,
                    trackId,
                    isLike,
                    isDislike,
                    playlistTrackId,
                    isFavourite,
                    playOrder,
                    reason,
                    past
            )
            realm.Q0(newFavouriteToken)
        }
        realm.z()
        realm.close()
        // The callback runs only after the store has been closed, on the calling thread.
        callback?.invoke()
    }

    fun fetchSessionItems(sessionId: String?, callback: (Resource<List<Intervention>>) -> Unit) {
        object : ApiResource<List<Intervention>, List<Intervention>>(executors, callback) {

            override fun createCall(): d_2<List<Intervention>> {
                return musicZeppelinApi.getInterventions(cacheKey)
            }

            override fun saveCallResult(items: List<Intervention>?, realm: Realm) {

                saveRealmItems(items, realm)
            }

            /**
             * Guard function that checks if we have data in the local db already to satisfy what is
             * being requested of the db.
             *
             * @param data Current snapshot of what's in the local db satisfying request.
             *
             * @return True - call the remote endpoint to fetch data.
             *         False - return what's already in the db to the caller.
             */
            override fun shouldFetch(data: List<Intervention>?): Boolean {
                return isListEmpty<Intervention>(data)
            }

            /**
             * Method where the request is made to retrieve what's present in local db
             *
             * @param realm Reference to local db
             *
             * @return List of the session's interventions
             */
            override fun loadFromDb(realm: Realm): List<Intervention> {
                val playlistItems = realm.T0(Intervention::class.java)
                        .apply {
                            // Narrow to this session before the search filter is applied.
                            i("sessionId", sessionId)
                            applySearchFilter(this)
                        }
                        .k()
                return playlistItems
            }
        }
    }

    fun deleteAll(callback: ()->Unit) {
        val realm = Realm.getDefaultInstance()
        realm.u0(ItemExistsHandler(callback))
    }

    fun fetchAll(force: Boolean, callback: (Resource<List<Message>>) -> Unit) {

        object : ApiResource<List<Message>, List<Message>> (executors, callback){

            override fun loadFromDb(realm: Realm): List<Message> {
                val results = realm.T0(Message::class.java)
                val playlists = results.k()
                return playlists
            }

            override fun createCall(): d_2<List<Message>> {
                return musicZeppelinApi.getPushMessages(cacheKey)
            }

            override fun saveCallResult(items: List<Message>?, realm: Realm) {
                val existingMessages = realm.T0(Message::class.java).k()
                // Copy the read flag from stored messages onto incoming ones with the same id, so
                // a refetch does not mark messages as unread again. This must happen before
                // saving, because the save writes the incoming messages over the stored ones.
                pairMatches(items, existingMessages,
                        { message, existing -> message.id == existing.id },
                        { message, existing -> message.isRead = existing.isRead })
                saveRealmItems(items, realm)
            }

            override fun shouldFetch(data: List<Message>?): Boolean {
                // With force set the server is always asked, even when messages are already
                // stored.
                return force || isListEmpty<Message>(data)
            }

        }
    }
}
