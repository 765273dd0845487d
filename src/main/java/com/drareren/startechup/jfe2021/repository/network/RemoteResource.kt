/*
 * Makes a loader that always asks the server, so every load fetches, saves the result and then
 * reports what is stored.
 */
package com.drareren.startechup.jfe2021.repository.network

import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.repository.AppExecutors
import com.drareren.startechup.jfe2021.repository.resource.DatabaseBoundResource

/** A [DatabaseBoundResource] that always fetches from the server. */
abstract class RemoteResource<Local, Remote>(executors: AppExecutors, callback: (Resource<Local>) -> Unit) :
        DatabaseBoundResource<Local, Remote>(executors, callback) {

    /**
     * Stored data never short-cuts the load, so a stored value is only the fallback that an error
     * reports.
     */
    final override fun shouldFetch(local: Local?) = true
}
