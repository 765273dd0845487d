/*
 * Starts Realm when the process starts and holds the one repository, built on first access from
 * the preference store, the API factory and new executors.
 */
package com.drareren.startechup.jfe2021

import android.app.Application
import com.drareren.startechup.jfe2021.api.K4EApi
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.AppExecutors
import com.drareren.startechup.jfe2021.repository.MusicRepository
import io.realm.Realm

/** The application: it opens the local store and makes the one repository the screens and services share. */
class K4App : Application() {

    /**
     * Default lazy is synchronized, so racing threads all share one repository.
     */
    val repository: MusicRepository by lazy {
        MusicRepository.getInstance(PreferenceStore.getInstance(this), K4EApi.FACTORY.createApi(), AppExecutors())
    }

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
    }

    fun getRepo() = repository
}
