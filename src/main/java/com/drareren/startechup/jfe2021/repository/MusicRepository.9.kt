package com.drareren.startechup.jfe2021.repository

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.api.EventApi
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.api.response.EventData
import com.drareren.startechup.jfe2021.api.response.LoginResponse
import com.drareren.startechup.jfe2021.api.response.SessionsResponse
import com.drareren.startechup.jfe2021.api.response.VerificationResponse
import com.drareren.startechup.jfe2021.device.Checks
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.local.model.Credit
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.repository.resource.ApiBoundResource
import io.realm.Realm
import io.realm.RealmList
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call

class MusicRepository constructor(
    private val preferences: PreferenceStore,
    private val api: EventApi,
    private val executors: AppExecutors
) {

    companion object {
        /**
         * Volatile makes an instance set by one thread visible to others that read it outside the
         * lock.
         */
        @Volatile
        private var instance: MusicRepository? = null

        fun getInstance(
            pref: PreferenceStore, musicZeppelinApi: EventApi, executors: AppExecutors
        ): MusicRepository =
            instance ?: synchronized(this) {
                // Checked again under the lock so two threads racing past the first check still
                // create only one repository; later calls ignore their arguments.
                instance ?: MusicRepository(
                    pref,
                    musicZeppelinApi,
                    executors
                ).also { instance = it }
            }
    }

    fun uploadImage(file: File, callback: (Resource<Void>) -> Unit) {
        //create RequestBody instance from file
        val requestFile =
            file.asRequestBody("image/${file.extension}".toMediaTypeOrNull())

        // MultipartBody.Part is used to send also the actual file name
        val body =
            MultipartBody.Part.createFormData("file", file.name, requestFile)

        // A missing sign hash is sent as an empty string.
        val tokenHash = preferences.get<String>(PreferenceStore.UserField.SIGNHASH).orEmpty()

        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(object : OnCompleteListener<String> {
                override fun onComplete(task: Task<String>) {
                    // If the push token cannot be fetched, nothing is uploaded and the callback is
                    // never called.
                    if (!task.isSuccessful) return

                    dispatchResult(api.uploadSelfie(body, tokenHash, task.result), callback)
                }
            })
    }

    fun loginWithToken(callback: (Resource<LoginResponse?>) -> Unit) {
        val topicId = searchTopics()

        // Without a topic id no login request is sent and the callback gets an error instead.
        if (searchTopics().isNullOrEmpty()) callback(Resource.error("Empty", null))
        else executeRequest(api.login(topicId!!), callback)
    }

    fun verifyPhone(code: String, phone: String, callback: (Resource<VerificationResponse?>) -> Unit) {
        executeRequest(api.verifyAttendee(code, phone), callback)
    }

    fun clearLocalData(callback: () -> Unit) {
        // The callback runs inside a write transaction, so its Realm writes commit together or not
        // at all.
        Realm.getDefaultInstance().executeTransaction { callback() }
    }

    fun logout(callback: () -> Unit) {
        Realm.getDefaultInstance().executeTransaction { callback() }
    }

    fun loadSongs(callback: (Resource<List<Session>>) -> Unit) {
        object : ApiBoundResource<EventData, List<Session>, SessionsResponse>(
            executors, callback
        ) {
            override fun loadFromDb(realm: Realm): List<Session>? =
                realm.where(
                    Session::class.java
                ).apply { sortSessions(this) }.findAll()

            override fun shouldFetch(
                sessions: List<Session>?, data: EventData?
            ): Boolean {
                val sessionsKey = preferences.get<String>(PreferenceStore.DataField.SESSIONS)

                // Refetch when nothing is cached or the stored sessions key differs from the
                // current event name.
                return sessions.isNullOrEmpty() || !Checks.equalStrings(
                    sessionsKey,
                    data?.eventName
                )
            }

            override fun createCall(): Call<SessionsResponse> =
                api.getSessions(searchTopics())

            override fun createEventCall(): Call<EventData> = api.getHomeData(searchTopics())

            override fun saveCallResult(
                item: SessionsResponse?,
                realm: Realm,
                data: EventData?
            ) {
                // Link each session to its faculty and fill its credits from the matching contributors
                val sessions = item?.sessions?.map { session ->
                    session.faculty = item?.faculties?.firstOrNull {
                        // A session whose facultyId matches no faculty gets a null faculty.
                        it.id == session.facultyId
                    }
                    session.credits = RealmList<Credit>().apply {
                        // A null credit list becomes an empty one; a credit without a matching
                        // contributor is kept unchanged.
                        addAll(session.credits?.map { credit ->
                            val contributor = item?.contributors?.firstOrNull {
                                it.creditId == credit.id
                            }
                            if (contributor != null) Credit(
                                credit.id,
                                contributor.id,
                                contributor.name
                            )
                            else credit
                        } ?: emptyList())
                    }
                    session
                }

                prepareSessions(sessions, realm)
                saveRealmItems(sessions, realm)
                saveRealmItems(item?.faculties, realm)
                saveRealmItems(item?.contributors, realm)

                // Stored only after the sessions, faculties and contributors have been written.
                preferences.setCacheKey(data?.eventName)

            }

        }

    }

    fun deleteAccount(callback: () -> Unit) {
        Realm.getDefaultInstance().executeTransaction { callback() }
    }
}
