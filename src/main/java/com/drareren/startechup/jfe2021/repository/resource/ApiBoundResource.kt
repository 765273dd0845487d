/*
 * Runs a cached-then-network load. The callback first gets a loading state, then exactly one
 * success or error. The data work runs on the network executor, and every report goes back to the
 * main thread. Subclasses supply the call, the read from Realm, the fetch decision and the save.
 */
package com.drareren.startechup.jfe2021.repository.resource

import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.repository.AppExecutors
import io.realm.Realm
import io.realm.RealmModel
import retrofit2.Call

/**
 * Loads data that the app keeps in Realm. Creating the object starts it: it reports loading, reads
 * what is stored, asks the server for the meta data when there is a meta call, and when [shouldFetch]
 * says so fetches the data, saves it in one transaction and reports what is then stored. A failed
 * fetch reports the error with what is stored.
 */
abstract class ApiBoundResource<Meta, Local, Remote>(
        private val executors: AppExecutors,
        private val callback: (Resource<Local>) -> Unit) {

    /**
     * The loading report is posted before the load is even queued, so it is always the first thing
     * handed to the main-thread executor.
     */
    init {
        executors.mainThread().execute { callback(Resource.loading(null)) }
        executors.networkIO().execute { load() }
    }

    abstract fun createCall(): Call<Remote>

    /** The call for the meta data that [shouldFetch] and [saveCallResult] receive; none by default. */
    open fun createMetaCall(): Call<Meta>? = null

    abstract fun loadFromDb(realm: Realm): Local?

    abstract fun shouldFetch(local: Local?, meta: Meta?): Boolean

    abstract fun saveCallResult(remote: Remote?, realm: Realm, meta: Meta?)

    /**
     * A null item or list is skipped rather than passed to Realm.
     */
    fun <T : RealmModel> saveRealmItem(item: T?, realm: Realm) {
        item?.let { realm.insertOrUpdate(it) }
    }

    fun <T : RealmModel> saveRealmItems(items: List<T>?, realm: Realm) {
        items?.let { realm.insertOrUpdate(it) }
    }

    fun <T> isListEmpty(list: List<T>?) = list.isNullOrEmpty()

    fun isNullValue(item: Any?) = item == null

    private fun load() {
        val realm = Realm.getDefaultInstance()
        val stored = loadFromDb(realm)
        // A failed or empty meta call gives null, so shouldFetch decides without meta rather than
        // the load failing.
        val meta = try {
            createMetaCall()?.execute()?.body()
        } catch (error: Exception) {
            null
        }
        // When no fetch is needed the load ends here, and the stored value is reported as success.
        if (!shouldFetch(stored, meta)) {
            report(Resource.success(stored))
            return
        }
        try {
            val response = createCall().execute()
            if (response.isSuccessful) {
                // If saveCallResult throws, the transaction is rolled back. The exception then
                // reaches the catch below and the stored data is reported with it.
                realm.executeTransaction { saveCallResult(response.body(), it, meta) }
                // The data is read again after saving, so the callback gets what Realm now holds
                // rather than the raw response.
                report(Resource.success(loadFromDb(realm)))
            } else {
                // A non-2xx answer reports the HTTP status message together with the data stored
                // before the fetch.
                report(Resource.error(response.message(), stored))
            }
        } catch (error: Exception) {
            report(Resource.error(error.message, stored))
        }
    }

    private fun report(result: Resource<Local>) {
        executors.mainThread().execute { callback(result) }
    }
}
