package com.drareren.startechup.jfe2021.repository

import android.content.SharedPreferences
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.core.utils.stripDiacritics
import com.drareren.startechup.jfe2021.api.K4EApi
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Intervention
import com.drareren.startechup.jfe2021.repository.local.model.Session
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import io.realm.y0
import retrofit2.Call
import java.util.Locale

class MusicRepository(
        private val pref: PreferenceStore,
        private val api: K4EApi,
        val executors: AppExecutors) {

    companion object {

        @Volatile
        private var instance: MusicRepository? = null

        fun getInstance(pref: PreferenceStore, musicZeppelinApi: K4EApi, executors: AppExecutors): MusicRepository {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside stops two threads from building two instances. Arguments passed after
            // the first call are ignored.
            return MusicRepository.instance
                    ?: synchronized(this) {
                instance
                        ?: MusicRepository(pref, musicZeppelinApi, executors).also { instance = it }
            }
        }

    }

    // ---

    private fun findExhibitors(realm: Realm): RealmResults<Exhibitor> {
        // The results are live and bound to this realm's thread; they cannot be read after the
        // realm is closed.
        return realm.where(Exhibitor::class.java).findAll()
    }

    private fun findFaculties(realm: Realm): RealmResults<Faculty> {
        return realm.where(Faculty::class.java).findAll()
    }

    private fun findSessions(realm: Realm): RealmResults<Session> {
        return realm.where(Session::class.java).findAll()
    }

    // restricts the exhibitor query on its "firm" field
    private fun filterFirms(query: RealmQuery<Exhibitor>): RealmQuery<Exhibitor> {
        query.t("firm")
        return query
    }

    private fun <T : y0> saveObject(entity: T?, realm: Realm) {
        // A null entity makes this a no-op.
        if (entity == null) {
            return
        }
        realm.Q0(entity)
    }

    private fun <T : y0> saveObjects(list: List<T>?, realm: Realm) {
        // A null list writes nothing; an empty list is passed on.
        if (list == null) {
            return
        }
        realm.R0(list)
    }

    private fun <ResponseType> dispatchResult(
            call: Call<ResponseType>,
            success: ((Resource<ResponseType>) -> Unit)? = null
    ) {
        // set the response to loading
        success?.invoke(Resource.loading(null))

        // fires off a request to do some work in the background
        return executors.networkIO().execute {
            // A Retrofit Call can be executed only once, so each call object serves a single
            // dispatch.
            try {
                // returns a result from that work
                val response = call.execute()

                // post the result to the UI so that the UI can use that result to the update
                // the view
                executors.mainThread().execute {
                    // A non-2xx response is reported as an error carrying the HTTP status message,
                    // not as an exception.
                    if (response.isSuccessful) {
                        success?.invoke(Resource.success(response.body()))
                    } else {
                        success?.invoke(Resource.error(response.message(), null))
                    }
                }
            } catch (error: Throwable) {
                // post the error to the UI so that the UI can use that result to the update
                // the view
                executors.mainThread().execute {
                    // The throwable's message may be null, so the error resource can carry a null
                    // message.
                    success?.invoke(Resource.error(error.message, null))
                }
            }

        }
    }

    // runs the call on the disk executor and hands the result over on that thread
    private fun <ResponseType> executeInBackground(call: Call<ResponseType>, callback: ((Resource<ResponseType>) -> Unit)?) {
        // The callback runs on the disk thread, not the main thread, so callers must post any UI
        // work themselves.
        executors.diskIO().execute {
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    callback?.invoke(Resource.success(response.body()))
                } else {
                    callback?.invoke(Resource.error(response.message(), null))
                }
            } catch (error: Throwable) {
                callback?.invoke(Resource.error(error.message, null))
            }
        }
    }

    // interventions whose title contains the text, ignoring case and accents
    private fun searchInterventions(text: String): List<Intervention> {
        // Filtering happens in memory because accent stripping cannot be expressed as a Realm
        // query, so every intervention is loaded.
        val interventions = Realm.getDefaultInstance()
                .where(Intervention::class.java)
                .findAll()
        return interventions.filter {
            val title = it.title ?: ""
            // An empty search text matches every intervention. A null title counts as empty and
            // matches only an empty search.
            stripDiacritics(title).contains(stripDiacritics(text), true)
        }
    }

    private fun sortInterventions(query: RealmQuery<Intervention>): RealmQuery<Intervention> {
        // Each later key breaks ties of the earlier ones: two talks both at 09:00 are ordered by
        // "order", then by finish and title.
        query.sort(arrayOf("start", "order", "finish", "title"),
                arrayOf(Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING))
        return query
    }

    // reads the stored sign hash
    private fun getSignHash(): String? {
        // A HashField, so the when below always selects hashPreferences.
        val field: PreferenceStore.BaseField = PreferenceStore.HashField.SIGNHASH
        val preferences: SharedPreferences = when (field) {
            is PreferenceStore.StringField -> pref.stringPreferences
            is PreferenceStore.HashField -> pref.hashPreferences
            is PreferenceStore.LongField -> pref.longPreferences
            is PreferenceStore.BooleanField -> pref.booleanPreferences
            is PreferenceStore.IntField -> pref.intPreferences
            else -> throw IllegalArgumentException("Must choice BaseField class")
        }
        // the value type is picked by its lower-cased class name
        val typeName = String::class.java.simpleName.toLowerCase(Locale.ROOT)
        // typeName is always the lower-cased String name, so only the getString branch is ever
        // taken. An unset key yields null.
        return when (typeName) {
            String::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getString(field.get(), null)
            Boolean::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getBoolean(field.get(), false) as String
            Int::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getInt(field.get(), 0) as String
            Float::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getFloat(field.get(), 0.0f) as String
            Long::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getLong(field.get(), 0L) as String
            else -> null
        }
    }

    private fun sortSessions(query: RealmQuery<Session>): RealmQuery<Session> {
        // Sessions are grouped by the linked room's order, then room name, so rooms with the same
        // order stay apart; within a room they follow date and time.
        query.sort(arrayOf("roomObject.order", "roomObject.name", "date", "start", "finish", "title"),
                arrayOf(Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING))
        return query
    }

    // carries the local state of already stored entries over to the new ones
    private fun mergeEntries(list: List<AbstractEntry>, realm: Realm): List<AbstractEntry> {
        // Entries are matched by id and take the stored favorite flag, so a refresh does not drop
        // favorites. The list is changed in place and returned.
        mergeLocalState(list, findEntries(realm),
                { item, stored -> item.id == stored.id },
                { item, stored -> item.favorite = stored.favorite })
        return list
    }

    // sends the credentials, together with the push token when a sign hash is stored
    private fun loginWithCode(autoLogin: Boolean, login: String?, password: String?, eventId: Int?, code: String?, onComplete: (() -> Unit)?) {
        val field: PreferenceStore.BaseField = PreferenceStore.HashField.SIGNHASH
        val preferences: SharedPreferences = when (field) {
            is PreferenceStore.StringField -> pref.stringPreferences
            is PreferenceStore.HashField -> pref.hashPreferences
            is PreferenceStore.LongField -> pref.longPreferences
            is PreferenceStore.BooleanField -> pref.booleanPreferences
            is PreferenceStore.IntField -> pref.intPreferences
            else -> throw IllegalArgumentException("Must choice BaseField class")
        }
        // the value type is picked by its lower-cased class name
        val typeName = String::class.java.simpleName.toLowerCase(Locale.ROOT)
        // Same lookup as getSignHash: only the getString branch runs, and a missing hash gives
        // null.
        val signHash: String? = when (typeName) {
            String::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getString(field.get(), null)
            Boolean::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getBoolean(field.get(), false) as String
            Int::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getInt(field.get(), 0) as String
            Float::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getFloat(field.get(), 0.0f) as String
            Long::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getLong(field.get(), 0L) as String
            else -> null
        }
        // With no stored hash (null or empty) the credentials go out at once, with no push token
        // and sendTokenWithCode false.
        if (signHash.isNullOrEmpty()) {
            sendCredentials(login, password, eventId = eventId, code = code, sendTokenWithCode = false, onComplete = onComplete)
            return
        }
        val messaging = FirebaseMessaging.getInstance()
        // The credentials are sent even when the token fetch fails; the token is then null.
        messaging.token.addOnCompleteListener(OnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            sendCredentials(login, password, token = token, autoLogin = autoLogin, eventId = eventId, code = code,
                    sendTokenWithCode = true, onComplete = onComplete)
        })
    }

    private fun mergeExhibitors(list: List<Exhibitor>, realm: Realm): List<Exhibitor> {
        // Same id-based merge as mergeEntries, keeping the stored favorite flag.
        mergeLocalState(list, findExhibitors(realm),
                { item, stored -> item.id == stored.id },
                { item, stored -> item.favorite = stored.favorite })
        return list
    }

    private fun mergeFaculties(list: List<Faculty>, realm: Realm): List<Faculty> {
        // Same id-based merge as mergeEntries, keeping the stored favorite flag.
        mergeLocalState(list, findFaculties(realm),
                { item, stored -> item.id == stored.id },
                { item, stored -> item.favorite = stored.favorite })
        return list
    }

    // sends the credentials, together with the push token when a sign hash is stored
    private fun loginWithAccount(autoLogin: Boolean, login: String?, password: String?, register: Boolean?, onComplete: (() -> Unit)?) {
        val field: PreferenceStore.BaseField = PreferenceStore.HashField.SIGNHASH
        val preferences: SharedPreferences = when (field) {
            is PreferenceStore.StringField -> pref.stringPreferences
            is PreferenceStore.HashField -> pref.hashPreferences
            is PreferenceStore.LongField -> pref.longPreferences
            is PreferenceStore.BooleanField -> pref.booleanPreferences
            is PreferenceStore.IntField -> pref.intPreferences
            else -> throw IllegalArgumentException("Must choice BaseField class")
        }
        // the value type is picked by its lower-cased class name
        val typeName = String::class.java.simpleName.toLowerCase(Locale.ROOT)
        val signHash: String? = when (typeName) {
            String::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getString(field.get(), null)
            Boolean::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getBoolean(field.get(), false) as String
            Int::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getInt(field.get(), 0) as String
            Float::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getFloat(field.get(), 0.0f) as String
            Long::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getLong(field.get(), 0L) as String
            else -> null
        }
        // With no stored hash (null or empty) the credentials are sent immediately without a
        // token.
        if (signHash.isNullOrEmpty()) {
            sendCredentials(login, password, register, false, onComplete = onComplete)
            return
        }
        val tokenTask: Task<String>
        val listener: OnCompleteListener<String>
        // Both branches send the same arguments; a failed token fetch still sends the credentials,
        // with a null token.
        if (register == true) {
            val messaging = FirebaseMessaging.getInstance()
            tokenTask = messaging.token
            listener = OnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                sendCredentials(login, password, register, true, token, autoLogin, onComplete = onComplete)
            }
        } else {
            val messaging = FirebaseMessaging.getInstance()
            tokenTask = messaging.token
            listener = OnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                sendCredentials(login, password, register, true, token, autoLogin, onComplete = onComplete)
            }
        }
        tokenTask.addOnCompleteListener(listener)
    }

}
