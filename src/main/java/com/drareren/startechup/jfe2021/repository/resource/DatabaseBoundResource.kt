/*
 * Makes a two-argument form of the loader that has no meta data.
 */
package com.drareren.startechup.jfe2021.repository.resource

import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.repository.AppExecutors
import io.realm.Realm

/** An [ApiBoundResource] without meta data: whether to fetch depends on what is stored alone. */
abstract class DatabaseBoundResource<Local, Remote>(executors: AppExecutors, callback: (Resource<Local>) -> Unit) :
        ApiBoundResource<Any, Local, Remote>(executors, callback) {

    abstract fun shouldFetch(local: Local?): Boolean

    abstract fun saveCallResult(remote: Remote?, realm: Realm)

    /**
     * The meta argument is dropped. It stays null unless a subclass also overrides createMetaCall.
     */
    final override fun shouldFetch(local: Local?, meta: Any?) = shouldFetch(local)

    /**
     * Saving ignores meta in the same way and passes on only the response body and the
     * transaction's Realm.
     */
    final override fun saveCallResult(remote: Remote?, realm: Realm, meta: Any?) = saveCallResult(remote, realm)
}
