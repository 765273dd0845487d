package com.drareren.startechup.jfe2021.repository

import com.drareren.startechup.jfe2021.device.Checks
import com.drareren.startechup.jfe2021.core.preference.PreferenceStore
import com.drareren.startechup.jfe2021.api.K4EApi
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.api.response.AbstractListResponse
import com.drareren.startechup.jfe2021.api.response.FilesResponse
import com.drareren.startechup.jfe2021.repository.local.model.Abstract
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.repository.local.model.DocumentItem
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.resource.ApiBoundResource
import com.drareren.startechup.jfe2021.repository.resource.DatabaseBoundResource
import io.realm.Realm
import network.Call

// Loads abstracts, faculty and presentation files and keeps them cached in Realm.
class MusicRepository(
        private val pref: PreferenceStore,
        private val musicZeppelinApi: K4EApi,
        private val executors: AppExecutors
) {

    /**
     * Volatile so a thread reading the field outside the lock sees a fully built instance.
     */
    companion object {
        @Volatile
        private var instance: MusicRepository? = null

        fun getInstance(pref: PreferenceStore,
                        musicZeppelinApi: K4EApi,
                        executors: AppExecutors): MusicRepository =
                instance ?: synchronized(this) {
                    // Checked again under the lock so two racing first calls still build only one
                    // repository; later calls ignore their arguments.
                    instance ?: MusicRepository(pref, musicZeppelinApi, executors).also { instance = it }
                }
    }

    fun loadAbstracts(force: Boolean, callback: (Resource<out Abstract>) -> Unit) {
        object : DatabaseBoundResource<Abstract, Abstract>(executors, callback) {
            override fun createCall(): Call<Abstract> =
                    musicZeppelinApi.getAbstracts(cacheKey)

            override fun loadFromDatabase(realm: Realm): Abstract? =
                    realm.where(Abstract::class.java).l()

            override fun saveCallResult(item: Abstract?, realm: Realm) {
                saveRealmItem(item, realm)
            }

            /**
             * Cached abstracts are reused unless the caller forces a refresh or nothing usable is
             * stored.
             */
            override fun shouldFetch(item: Abstract?): Boolean =
                    force || isNullValue(item)
        }
    }

    fun loadAbstracts2(callback: (Resource<out List<AbstractEntry>>) -> Unit) {
        object : ApiBoundResource<Abstract, List<AbstractEntry>, AbstractListResponse>(executors, callback) {
            // Fetches when the stored hash no longer matches the server's or nothing is cached
            override fun shouldFetch(localY: List<AbstractEntry>?, x: Abstract?): Boolean =
                    !Checks.equalStrings(pref.get<String>(PreferenceStore.HashField.ABSTRACTS), x?.hash)
                            || isListEmpty(localY)

            override fun loadFromDatabase(realm: Realm): List<AbstractEntry> =
                    realm.where(AbstractEntry::class.java).run {
                        sortByNumber(this)
                        k()
                    }

            /**
             * The lookup lists are written before the entries that point at them.
             */
            override fun saveCallResult(item: AbstractListResponse?, realm: Realm, x: Abstract?) {
                saveRealmItems(item?.types, realm)
                saveRealmItems(item?.coAuthors, realm)
                saveRealmItems(item?.themes, realm)
                saveRealmItems(item?.subthemes, realm)
                saveRealmItems(item?.categories, realm)
                val list = item?.list

                persistCategories(list, realm)
                saveRealmItems(list, realm)
                // The hash is stored last, so if anything above throws, the old hash stays and the
                // next load fetches again.
                pref.updateHashes(abstracts = x?.hash)
            }

            override fun createCall(): Call<AbstractListResponse> =
                    musicZeppelinApi.getAbstractsList(cacheKey)

            override fun createMetaCall(): Call<Abstract> =
                    musicZeppelinApi.getAbstracts(cacheKey)
        }
    }


    fun loadFaculty(num: String?,
                    send: Boolean?,
                    pass: String?,
                    participant: Int?,
                    attendee: String?,
                    callback: ((Faculty?) -> Unit)?) {
        val r = Realm.getDefaultInstance()
        // The callback runs only after the async transaction commits, so the lookup below sees its
        // writes.
        r.executeTransactionAsync(CategoryUpdater(num, send, pass, participant, attendee), object : Realm.Transaction.OnSuccess {
            override fun onSuccess() {
                // With no callback, neither the lookup nor the signed request happens.
                callback?.also {
                    r.where(Faculty::class.java).i("num", num)
                            .l()
                            ?.also(it)

                    sendSignedRequestWithDefaults(false, "faculty", num, send, pass, participant, attendee)
                }
            }
        })
    }

    fun loadSignHash(callback: (Resource<FilesResponse>) -> Unit) {
        // With no stored sign hash, the call is made with an empty string.
        val hash = pref.get<String>(PreferenceStore.SessionField.SIGNHASH) ?: ""
        object : DatabaseBoundResource<FilesResponse, FilesResponse>(executors, callback) {
            /**
             * Fetches when the cached list is empty or its first file is still valid; a null list
             * never fetches.
             */
            override fun shouldFetch(item: FilesResponse?): Boolean =
                    item?.files?.isEmpty() == true || item?.files?.firstOrNull()?.isValid == true

            override fun loadFromDatabase(realm: Realm): FilesResponse =
                    FilesResponse().also { it.files = realm.where(DocumentItem::class.java).k() }

            override fun saveCallResult(item: FilesResponse?, realm: Realm) {
                // Saves only a non-null response whose first file id differs from the first stored
                // presentation's; two null ids count as equal, so nothing is saved.
                if (!item?.files?.firstOrNull()?.fileId.equals(getPresentations().firstOrNull()?.fileId) && item != null) {
                    saveRealmItems(item.files, realm)
                }
            }

            override fun createCall(): Call<FilesResponse> = musicZeppelinApi.getAttendee(hash)

        }
    }
}
