/*
 * Caches the event's data in a local Realm store and exchanges it with the K4EApi through one
 * shared repository built by getInstance. Each cached data set is downloaded by an anonymous
 * resource object that is given its Realm query, its Retrofit call and its save step. Before
 * saving, merge helpers copy local state, such as the my-visit or read flag, from stored objects
 * with the same id onto the downloaded ones. Searches read Realm. Local edits run as Realm
 * transactions and, given a callback, are then posted with the stored sign hash and messaging
 * token. dispatchResult runs plain requests on the network executor and answers on the main
 * thread.
 */
package com.drareren.startechup.jfe2021.repository

import android.content.SharedPreferences
import android.util.Log
import com.drareren.startechup.jfe2021.api.K4EApi
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.api.response.AbstractListResponse
import com.drareren.startechup.jfe2021.api.response.EventData
import com.drareren.startechup.jfe2021.api.response.FilesResponse
import com.drareren.startechup.jfe2021.api.response.LoginResponse
import com.drareren.startechup.jfe2021.api.response.SessionsResponse
import com.drareren.startechup.jfe2021.api.response.SplashRefResponse
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore.HashField
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore.SignField
import com.drareren.startechup.jfe2021.device.Checks
import com.drareren.startechup.jfe2021.device.stripDiacritics
import com.drareren.startechup.jfe2021.repository.local.model.Abstract
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.repository.local.model.Album
import com.drareren.startechup.jfe2021.repository.local.model.CoAuthors
import com.drareren.startechup.jfe2021.repository.local.model.Credit
import com.drareren.startechup.jfe2021.repository.local.model.DocumentItem
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Genre
import com.drareren.startechup.jfe2021.repository.local.model.Intervention
import com.drareren.startechup.jfe2021.repository.local.model.Message
import com.drareren.startechup.jfe2021.repository.local.model.Programme
import com.drareren.startechup.jfe2021.repository.local.model.Room
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.repository.local.model.Settings
import com.drareren.startechup.jfe2021.repository.local.model.Specialty
import com.drareren.startechup.jfe2021.repository.local.model.Tag
import com.drareren.startechup.jfe2021.repository.local.model.Theme
import com.drareren.startechup.jfe2021.repository.local.model.Type
import com.drareren.startechup.jfe2021.repository.network.RemoteResource
import com.drareren.startechup.jfe2021.repository.resource.ApiBoundResource
import com.drareren.startechup.jfe2021.repository.resource.DatabaseBoundResource
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.ui.widgets.SearchView
import com.drareren.startechup.jfe2021.ui.widgets.SearchView.SearchFilter
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import io.realm.kotlin.where
import java.io.File
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call

// Loads abstracts, faculty and presentation files and keeps them cached in Realm.
/**
 * Loads event data from the API and keeps it in the local Realm store.
 */
class MusicRepository(
        private val pref: PreferenceStore,
        private val api: K4EApi,
        val executors: AppExecutors) {

    /**
     * Holds the one shared repository. It is created lazily on the first getInstance call and kept
     * for the life of the process.
     */
    companion object {

        /**
         * Volatile, so a thread that reads instance outside the lock sees a repository that
         * another thread has fully built and published.
         */
        @Volatile
        private var instance: MusicRepository? = null

        /**
         * Double-checked locking. The unlocked read returns an existing repository at once. Only
         * when it is null is the lock taken and instance checked again, so two threads racing on
         * first use still build exactly one repository. Once it exists, later calls ignore their
         * arguments and return that first one.
         */
        fun getInstance(pref: PreferenceStore, api: K4EApi, executors: AppExecutors): MusicRepository {
            return MusicRepository.instance
                    ?: synchronized(this) {
                instance
                        ?: MusicRepository(pref, api, executors).also { instance = it }
            }
        }

    }

    // ---

    fun getApi(): K4EApi = api

    /** Reports the screen the user opened (by its title) to the server. */
    fun submitTitle(title: String) {
        // The title is posted only after the messaging token has arrived. On a failed token task
        // nothing is sent. No callback is passed, so the server's answer is dropped.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { token ->
            if (token.isSuccessful) dispatchResult(api.postCallbackPage(token.result, title))
        }
    }

    /** Refreshes every data set from the server in the background. */
    fun syncAll() {
        // Each load passes its default empty callback, so the outcome of this refresh shows only
        // in the stored data, not in any result handed back here.
        loadConfiguration()
        loadSessions()
        loadExhibitors()
        loadInterventions()
        loadFaculties()
        loadAbstracts()
    }

    /** Hands the stored push messages to [onLoaded] after every change of the store. */
    fun observeMessages(onLoaded: (RealmResults<Message>) -> Unit) =
            Realm.getDefaultInstance().addChangeListener(MessageListLoader(onLoaded))

    /** Marks every stored push message as read. */
    fun markMessagesRead() = Realm.getDefaultInstance().let { it.executeTransactionAsync(MessageMarkReader(it)) }

    /** Runs [action] after every change of the store while speakers are stored. */
    fun refreshAction(action: () -> Unit) = Realm.getDefaultInstance().addChangeListener(CategoryExistsHandler(action))

    /** Signs the attendee out: their login, documents and my-visit flags go. */
    fun clearSession() {
        pref.saveLoginData(null, null, null, null, null, null, null)
        // ClearPinsAction deletes every stored DocumentItem in one synchronous transaction. This
        // happens before clearFavorites resets the my-visit flags of the other data sets.
        Realm.getDefaultInstance().executeTransaction(ClearPinsAction)
        clearFavorites()
    }

    /** The current version of each data set on the server. */
    fun getVersions(callback: (Resource<EventData>) -> Unit) = dispatchResult(api.getHomeData(cacheKey), callback)

    // the stored sign hash, which the requests carry as "mobilehash"
    private val cacheKey: String?
        get() = getSignHash()

    /**
     * Sends the user's my-visit flag, note and rating (with its comment) of one item to the server,
     * each only when given. The item is named by its type ("session", "faculty", "exhibitor",
     * "abstract") and id; the device is named by its messaging token.
     */
    fun sendSignedRequestWithDefaults(signed: Boolean, type: String, id: String?, myVisit: Boolean?, note: String?,
            rating: Int?, comment: String?) {
        // A missing sign hash is sent as an empty string, not as null.
        val sign = cacheKey ?: ""
        FirebaseMessaging.getInstance().token.addOnCompleteListener { token ->
            val deviceId = if (token.isSuccessful) token.result else null
            // The item map has one entry keyed by the type. For example, type "session" and id
            // "42" give {"session": "42"}; a null id becomes "".
            val item = hashMapOf(type to (id ?: ""))
            // The flag is added as a second entry, "1" for true and "0" for false. For example,
            // {"session": "42", "myvisit": "1"}.
            myVisit?.let { dispatchResult(api.postCallbackData(item + ("myvisit" to if (it) "1" else "0"), sign, deviceId)) }
            // Note, rating and flag go out as separate, independent requests. No callback is
            // passed to any of them, so failures are not reported. The comment travels only with
            // the rating.
            note?.let { dispatchResult(api.postCallbackNote(item, it, sign, deviceId)) }
            rating?.let { dispatchResult(api.submitEvaluation(type, id, it, comment, sign, deviceId)) }
        }
    }

    /** Follows up a posted pair: with [notify] its [enabled] flag is sent as the my-visit flag; then [actionFun] runs. */
    fun sendSignedRequestWithDefaults(key: String?, value: String?, enabled: Boolean?, notify: Boolean = false,
            actionFun: (() -> Unit)? = null) {
        // The pair's key becomes the item type and its value the id. Only the flag is forwarded;
        // note, rating and comment stay null.
        if (notify) sendSignedRequestWithDefaults(false, key ?: "", value, enabled, null, null, null)
        // actionFun runs at once whether or not notify was set. It does not wait for the post it
        // may have started.
        actionFun?.invoke()
    }

    /** Follows up a note (path) or rating (count, extra) post: sends it again unless it went through, then [onDone] runs. */
    private fun sendSignedRequest(key: String?, value: String?, path: String? = null, pathSent: Boolean = false,
            count: Int? = null, extra: String? = null, extraSent: Boolean = false, onDone: () -> Unit) {
        // When the path or the extra already went through, nothing is sent again. Otherwise path,
        // count and extra go out as the note, rating and comment of the item named by key and
        // value.
        if (!pathSent && !extraSent) sendSignedRequestWithDefaults(false, key ?: "", value, null, path, count, extra)
        // onDone runs in both cases, right after any send has been started.
        onDone()
    }

    // subscribes this device to the notifications of [appId] (or leaves them), then runs [callback]
    private fun subscribeToNotifications(signed: Boolean, appId: String, fcmToken: String, subscribe: Boolean, callback: () -> Unit) {
        val messaging = FirebaseMessaging.getInstance()
        // The topic name is appId itself. subscribe chooses between joining and leaving it.
        val task = if (subscribe) messaging.subscribeToTopic(appId) else messaging.unsubscribeFromTopic(appId)
        // The callback runs when the topic task completes, whether it succeeded or failed.
        task.addOnCompleteListener { callback() }
    }

    // registers this device for the notifications of one item or track of [appId], then runs [callback]
    private fun registerForNotifications(signed: Boolean, appId: String, fcmToken: String, itemId: Int?, track: String?,
            callback: () -> Unit) {
        // The map is keyed by appId and holds the item id as text, else the track, else an empty
        // string. For example, itemId 7 gives {appId: "7"}. itemId wins when both are given.
        dispatchResult(api.postCallbackData(hashMapOf(appId to (itemId?.toString() ?: track ?: "")), cacheKey, fcmToken)) {
            // dispatchResult reports LOADING first. Skipping that status makes callback run
            // exactly once, after the success or error arrives.
            if (it.status != ResultStatus.LOADING) callback()
        }
    }

    // sends the login or, with a code, the SMS-code check; onComplete runs once the server has answered
    private fun sendCredentials(login: String?, password: String?, register: Boolean? = null, sendTokenWithCode: Boolean = false,
            token: String? = null, autoLogin: Boolean = false, eventId: Int? = null, code: String? = null,
            onComplete: (() -> Unit)?) {
        // A code switches to the SMS verification call, with login passed as the phone. Without a
        // code, the login call carries the password and the push token.
        val call = if (code != null) api.verifyAttendee(code, login) else api.login(login, password, token)
        // As with registration, onComplete is held back through LOADING and runs once, on the
        // final answer.
        dispatchResult(call) { if (it.status != ResultStatus.LOADING) onComplete?.invoke() }
    }

    /**
     * Every stored exhibitor, unsorted and unfiltered. It serves as the match pool when downloaded
     * exhibitors are merged.
     */
    private fun findExhibitors(realm: Realm): RealmResults<Exhibitor> {
        return realm.where(Exhibitor::class.java).findAll()
    }

    /**
     * Every stored speaker, unsorted. It is the match pool for mergeFaculties.
     */
    private fun findFaculties(realm: Realm): RealmResults<Faculty> {
        return realm.where(Faculty::class.java).findAll()
    }

    /**
     * Every stored session, unsorted. It is the match pool for attachSessionLabels.
     */
    private fun findSessions(realm: Realm): RealmResults<Session> {
        return realm.where(Session::class.java).findAll()
    }

    // restricts the exhibitor query on its "firm" field
    private fun filterFirms(query: RealmQuery<Exhibitor>): RealmQuery<Exhibitor> {
        // isNotNull changes the query in place, so the returned value is the same query the caller
        // passed. Callers may ignore it.
        query.isNotNull("firm")
        return query
    }

    private fun <T : RealmModel> saveObject(entity: T?, realm: Realm) {
        if (entity == null) {
            return
        }
        realm.insertOrUpdate(entity)
    }

    private fun <T : RealmModel> saveObjects(list: List<T>?, realm: Realm) {
        if (list == null) {
            return
        }
        realm.insertOrUpdate(list)
    }

    /**
     * Reports LOADING on the calling thread, then runs the blocking call on the network executor.
     * Exactly one success or error follows on the main thread. With no callback the request still
     * runs and its outcome is dropped.
     */
    private fun <ResponseType> dispatchResult(
            call: Call<ResponseType>,
            success: ((Resource<ResponseType>) -> Unit)? = null
    ) {
        // set the response to loading
        success?.invoke(Resource.loading(null))

        // fires off a request to do some work in the background
        return executors.networkIO().execute {
            // Catching Throwable, not only IOException, turns any failure inside execute into an
            // error Resource instead of letting it escape on the executor thread.
            try {
                // returns a result from that work
                val response = call.execute()

                // post the result to the UI so that the UI can use that result to the update
                // the view
                executors.mainThread().execute {
                    // isSuccessful covers HTTP 2xx codes. The body can still be null, for example
                    // with a Void call, and success then carries that null.
                    if (response.isSuccessful) {
                        success?.invoke(Resource.success(response.body()))
                    } else {
                        // A non-2xx answer becomes an error carrying the HTTP status message, with
                        // no data.
                        success?.invoke(Resource.error(response.message(), null))
                    }
                }
            } catch (error: Throwable) {
                // post the error to the UI so that the UI can use that result to the update
                // the view
                executors.mainThread().execute {
                    // Errors, like successes, are handed over on the main thread. Only the LOADING
                    // report runs on the caller's thread.
                    success?.invoke(Resource.error(error.message, null))
                }
            }

        }
    }

    // runs the call on the disk executor and hands the result over on that thread
    private fun <ResponseType> executeInBackground(call: Call<ResponseType>, callback: ((Resource<ResponseType>) -> Unit)?) {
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
        val interventions = Realm.getDefaultInstance()
                .where(Intervention::class.java)
                .findAll()
        return interventions.filter {
            val title = it.title ?: ""
            title.stripDiacritics().contains(text.stripDiacritics(), true)
        }
    }

    /**
     * Sorts in place by start, then order, finish and title, all ascending. Each later key only
     * breaks ties among the earlier ones.
     */
    private fun sortInterventions(query: RealmQuery<Intervention>): RealmQuery<Intervention> {
        query.sort(arrayOf("start", "order", "finish", "title"),
                arrayOf(Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING))
        return query
    }

    // reads the stored sign hash
    private fun getSignHash(): String? {
        // SIGNHASH is a HashField, so the when below picks pref.hashPreferences.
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
        // typeName was built from String, so the getString branch is taken. It returns the value
        // stored under the SIGNHASH key, or null when none is stored.
        return when (typeName) {
            String::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getString(field.get(), null)
            Boolean::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getBoolean(field.get(), false) as String
            Int::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getInt(field.get(), 0) as String
            Float::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getFloat(field.get(), 0.0f) as String
            Long::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getLong(field.get(), 0L) as String
            else -> null
        }
    }

    private fun sortSessionsByRoom(query: RealmQuery<Session>): RealmQuery<Session> {
        query.sort(arrayOf("roomObject.order", "roomObject.name", "date", "start", "finish", "title"),
                arrayOf(Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING))
        return query
    }

    // carries the local state of already stored entries over to the new ones
    private fun mergeEntries(list: List<AbstractEntry>?, realm: Realm): List<AbstractEntry>? {
        // Only favorite is carried over, matched by id. Note, rating and comment of the stored
        // entry are not copied. Entries with no stored twin keep the favorite value the server
        // sent. The list is changed in place and returned.
        list.forEachMatching(findAllAbstracts(realm),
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
        val signHash: String? = when (typeName) {
            String::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getString(field.get(), null)
            Boolean::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getBoolean(field.get(), false) as String
            Int::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getInt(field.get(), 0) as String
            Float::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getFloat(field.get(), 0.0f) as String
            Long::class.java.simpleName.toLowerCase(Locale.ROOT) -> preferences.getLong(field.get(), 0L) as String
            else -> null
        }
        if (signHash.isNullOrEmpty()) {
            sendCredentials(login, password, eventId = eventId, code = code, sendTokenWithCode = false, onComplete = onComplete)
            return
        }
        val messaging = FirebaseMessaging.getInstance()
        messaging.token.addOnCompleteListener(OnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            sendCredentials(login, password, token = token, autoLogin = autoLogin, eventId = eventId, code = code,
                    sendTokenWithCode = true, onComplete = onComplete)
        })
    }

    /**
     * Same as mergeEntries for exhibitors. Each downloaded exhibitor takes the favorite flag of
     * the stored exhibitor with the same id, before the list is saved.
     */
    private fun mergeExhibitors(list: List<Exhibitor>?, realm: Realm): List<Exhibitor>? {
        list.forEachMatching(findExhibitors(realm),
                { item, stored -> item.id == stored.id },
                { item, stored -> item.favorite = stored.favorite })
        return list
    }

    /**
     * Same as mergeEntries for speakers, matched by id, not by num or key. Only favorite is
     * carried over.
     */
    private fun mergeFaculties(list: List<Faculty>?, realm: Realm): List<Faculty>? {
        list.forEachMatching(findFaculties(realm),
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
        if (signHash.isNullOrEmpty()) {
            sendCredentials(login, password, register, false, onComplete = onComplete)
            return
        }
        val tokenTask: Task<String>
        val listener: OnCompleteListener<String>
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



    /**
     * Sets the date of the DocumentItem with the given id and writes it back. If no item has that
     * id, the store is left as it is.
     */
    private class PinUpdater(private val id: String, private val date: String):
            Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(DocumentItem::class.java).equalTo("id", id).findFirst()?.also { item ->
                item.date = date
                realm.insertOrUpdate(item)
            }
        }
    }

    /**
     * Deletes every stored DocumentItem. As a Realm.Transaction it runs inside the write
     * transaction of whoever executes it.
     */
    private object ClearPinsAction: Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(DocumentItem::class.java).findAll().deleteAllFromRealm()
        }
    }

    /**
     * Runs the given action.
     */
    private class RunnableCallback(private val action: () -> Unit): Runnable {

        /** Executes the action. */
        override fun run() {
            action()
        }
    }

    /**
     * A change listener on the whole Realm. Any write, to any model, triggers it.
     */
    private class MessageListLoader(private val onLoaded: (RealmResults<Message>) -> Unit):
            RealmChangeListener<Realm> {

        /**
         * Each change re-queries all messages, so onLoaded always gets the full current list, not
         * only the changed items.
         */
        override fun onChange(realm: Realm) {
            onLoaded(realm.where(Message::class.java).findAll())
        }
    }

    private class MessageReadFlagCopier: (Message, Message) -> Unit {

        override fun invoke(new: Message, old: Message) {
            new.read = old.read
        }
    }

    private object MessageKeyComparator: (Message, Message) -> Boolean {

        override fun invoke(p1: Message, p2: Message): Boolean {
            return p1.id == p2.id
        }
    }

    /** Marks all stored messages as read and writes them back through the captured realm. */
    private class MessageMarkReader(private val realm: Realm):
            Realm.Transaction {

        override fun execute(transaction: Realm) {
            val messages = realm.where(Message::class.java).findAll()
            messages?.forEach { message ->
                message.read = true
            }
            realm.insertOrUpdate(messages)
        }
    }

    private object ItemIdMapper: (Tag) -> Int? {

        override fun invoke(tag: Tag): Int? {
            return tag.id
        }
    }

    private class ItemSortComparator<T>: Comparator<T> {

        override fun compare(a: T, b: T): Int {
            return compareValues((a as AbstractEntry).sortOrder, (b as AbstractEntry).sortOrder)
        }
    }

    /**
     * A change listener on the whole Realm, filtered by whether abstract entries exist.
     */
    private class ItemExistsHandler(private val action: () -> Unit): RealmChangeListener<Realm> {

        /**
         * The action runs after each change only while at least one AbstractEntry is stored. With
         * none stored, changes pass silently.
         */
        override fun onChange(realm: Realm) {
            realm.where(AbstractEntry::class.java).findFirst()?.also {
                action()
            }
        }
    }

    /**
     * Posts one key/value note with its path once the messaging token task succeeds. It then
     * passes the outcome to sendSignedRequest, which decides whether to send again.
     */
    internal inner class TokenRetrieveListener<TResult>(private val key: String?, private val value: String?,
            private val path: String?, private val extra: String?, private val finish: Boolean,
            private val onDone: () -> Unit): OnCompleteListener<String> {

        override fun onComplete(token: Task<String>) {
            // A failed token task ends here. onDone does not run in that case.
            if (! token.isSuccessful)
                return
            val params = HashMap<String, String>()
            // key and value must both be non-null; the !! throws otherwise.
            params[key!!] = value!!
            // A null path is sent as an empty string. The token is the last argument.
            dispatchResult(api.postCallbackNote(params, path ?: "", extra, token.result)) { result ->
                if (result.status == ResultStatus.SUCCESS && finish) {
                    sendSignedRequest(key, value, path = path, pathSent = true, onDone = onDone)
                    return@dispatchResult
                }
                // On error, the note is sent again through the signed request, then onDone runs. A
                // success without finish runs nothing, and LOADING is ignored.
                if (result.status == ResultStatus.ERROR)
                    sendSignedRequest(key, value, path = path, pathSent = false, onDone = onDone)
            }
        }
    }

    /**
     * Shared pattern of the updaters: find one stored object, apply only the non-null arguments,
     * write it back.
     */
    private class ItemUpdater(private val id: Int?, private val myVisit: Boolean?, private val note: String?, private val rating: Int?,
            private val comment: String?): Realm.Transaction {

        /**
         * A caller that changes just the rating passes nulls for the rest, and those fields keep
         * their stored values. If no entry with that id is found, nothing is written.
         */
        override fun execute(realm: Realm) {
            val value = realm.where(AbstractEntry::class.java).equalTo("id", id).findFirst()
            value?.also {
                myVisit?.also { myVisit -> it.favorite = myVisit }
                note?.also { note -> it.note = note }
                rating?.also { rating -> it.rating = rating }
                comment?.also { comment -> it.comment = comment }
                realm.insertOrUpdate(it)
            }
        }
    }

    private class ItemResetter(private val item: AbstractEntry): Realm.Transaction {

        override fun execute(realm: Realm) {
            // Resets the four fields ItemFieldCopier carries over: note and comment to null, rating
            // to 0, favorite to false.
            realm.where(AbstractEntry::class.java).equalTo("id", item.id).findFirst().also {
                it.note = null
                it.rating = 0
                it.favorite = false
                it.comment = null
                realm.insertOrUpdate(it)
            }
        }
    }

    /**
     * Runs in loadSessions on each downloaded session that has a stored twin.
     */
    private object ResultFieldCopier: (Session, Session) -> Unit {

        /**
         * Copies the four fields the attendee owns from the stored session onto the downloaded
         * one. A refresh therefore keeps their note, rating, comment and my-visit flag.
         */
        override fun invoke(new: Session, old: Session) {
            new.note = old.note
            new.rating = old.rating
            new.comment = old.comment
            new.favorite = old.favorite
        }
    }

    private class ResultResetter(private val session: Session): Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(Session::class.java).equalTo("id", session.id).findFirst().also {
                it.note = null
                it.rating = 0
                it.favorite = false
                it.comment = null
                realm.insertOrUpdate(it)
            }
        }
    }

    /** Passes the stored session to the callback, then sends the session request. */
    private class SessionLoader(private val realm: Realm, private val repository: MusicRepository, private val id: String?,
            private val myVisit: Boolean?, private val note: String?, private val rating: Int?,
            private val comment: String?, private val onLoaded: ((Session) -> Unit)?): Realm.Transaction.OnSuccess {

        /**
         * Runs when updateSession's transaction has succeeded. The stored session is read, and the
         * change is posted, only when a callback was given. Without one, the change stays local.
         */
        override fun onSuccess() {
            onLoaded?.also { onLoaded ->
                realm.where(Session::class.java).equalTo("id", id).findFirst()?.also(onLoaded)
                repository.sendSignedRequestWithDefaults(false, "session", id, myVisit, note, rating, comment)
            }
        }
    }

    /**
     * Session identity test for loadSessions: two sessions are the same when their ids are equal.
     */
    private object SameIdComparator: (Session, Session) -> Boolean {

        override fun invoke(p1: Session, p2: Session): Boolean {
            return p1.id == p2.id
        }
    }

    /**
     * Result handler for an evaluation post. count and extra are the rating and comment that were
     * submitted.
     */
    private inner class ResultDispatchHandler(private val key: String?, private val value: String?,
            private val count: Int?, private val extra: String?, private val finish: Boolean,
            private val onDone: () -> Unit): (Resource<Void>) -> Unit {

        /**
         * LOADING falls to the else branch and does nothing. SUCCESS with finish passes extraSent
         * = true, so only onDone runs. SUCCESS without finish runs nothing, not even onDone. ERROR
         * sends count and extra again as rating and comment, then runs onDone.
         */
        override fun invoke(result: Resource<Void>) {
            when (result.status) {
                ResultStatus.SUCCESS -> {
                    if (finish) {
                        sendSignedRequest(key, value, count = count, extra = extra, extraSent = true, onDone = onDone)
                    }
                }
                ResultStatus.ERROR -> {
                    sendSignedRequest(key, value, count = count, extra = extra, extraSent = false, onDone = onDone)
                }
                else -> Unit
            }
        }
    }

    /**
     * Same update pattern as ItemUpdater, applied to the exhibitor with the given id.
     */
    private class ProfileUpdater(private val id: Int?, private val myVisit: Boolean?, private val note: String?,
            private val rating: Int?, private val comment: String?): Realm.Transaction {

        /**
         * If no exhibitor has that id, nothing is written. Null arguments leave their fields
         * unchanged.
         */
        override fun execute(realm: Realm) {
            realm.where(Exhibitor::class.java).equalTo("id", id).findFirst()?.also {
                myVisit?.also { myVisit -> it.favorite = myVisit }
                note?.also { note -> it.note = note }
                rating?.also { rating -> it.rating = rating }
                comment?.also { comment -> it.comment = comment }
                realm.insertOrUpdate(it)
            }
        }
    }

    /**
     * Speakers are found by num, not by id. updateFaculty passes num for that reason.
     */
    private class CategoryUpdater(private val num: String?, private val myVisit: Boolean?,
            private val note: String?, private val rating: Int?, private val comment: String?): Realm.Transaction {

        /**
         * If no speaker has that num, nothing is written. Null arguments leave their fields
         * unchanged.
         */
        override fun execute(realm: Realm) {
            realm.where(Faculty::class.java).equalTo("num", num).findFirst()?.also {
                myVisit?.also { myVisit -> it.favorite = myVisit }
                note?.also { note -> it.note = note }
                rating?.also { rating -> it.rating = rating }
                comment?.also { comment -> it.comment = comment }
                realm.insertOrUpdate(it)
            }
        }
    }

    private class ProfileResetter(private val exhibitor: Exhibitor): Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(Exhibitor::class.java).equalTo("id", exhibitor.id).findFirst().also {
                it.note = null
                it.rating = 0
                it.favorite = false
                it.comment = null
                realm.insertOrUpdate(it)
            }
        }
    }

    private class PinExistsHandler<T>(private val action: () -> Unit): RealmChangeListener<Realm> {

        override fun onChange(realm: Realm) {
            realm.where(DocumentItem::class.java).findFirst()?.also { action() }
        }
    }

    private object ItemIdComparator: (AbstractEntry, AbstractEntry) -> Boolean {

        override fun invoke(p1: AbstractEntry, p2: AbstractEntry): Boolean {
            return p1.id == p2.id
        }
    }

    private object ProfileIdComparator: Comparator<Exhibitor> {

        override fun compare(a: Exhibitor, b: Exhibitor): Int {
            return compareValues(a.profileId, b.profileId)
        }
    }

    private class ProfileExistsHandler<T>(private val action: () -> Unit): RealmChangeListener<Realm> {

        override fun onChange(realm: Realm) {
            realm.where(Exhibitor::class.java).findFirst()?.also { action() }
        }
    }

    /**
     * Used by refreshAction. It listens to every change of the Realm it is added to.
     */
    private class CategoryExistsHandler(private val action: () -> Unit): RealmChangeListener<Realm> {

        override fun onChange(realm: Realm) {
            // The action runs only while at least one Faculty is stored. The query result is not
            // passed on.
            realm.where(Faculty::class.java).findFirst()?.also { action() }
        }
    }

    private class CategoryResetter(private val faculty: Faculty): Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(Faculty::class.java).equalTo("num", faculty.num).findFirst().also {
                it.note = null
                it.rating = 0
                it.favorite = false
                it.comment = null
                realm.insertOrUpdate(it)
            }
        }
    }

    private object ItemFieldCopier: (AbstractEntry, AbstractEntry) -> Unit {

        override fun invoke(new: AbstractEntry, old: AbstractEntry) {
            new.note = old.note
            new.rating = old.rating
            new.comment = old.comment
            new.favorite = old.favorite
        }
    }

    /** Executes the call synchronously and reports loading, success or error to the callback. */
    private class RequestCallbackRunnable(private val callback: ((Resource<Void>) -> Unit)?,
            private val call: Call<Void>): Runnable {

        override fun run() {
            callback?.invoke(Resource.loading(null))
            try {
                call.execute().also { response ->
                    when (response.isSuccessful) {
                        true -> callback?.invoke(Resource.success(response.body()))
                        false -> callback?.invoke(Resource.error(response.message(), null))
                    }
                }
            } catch (error: Throwable) {
                callback?.invoke(Resource.error(error.message, null))
            }
        }
    }

    private object CategoryComparator: Comparator<Faculty> {

        override fun compare(a: Faculty, b: Faculty): Int {
            return compareValues(a.sortOrder, b.sortOrder)
        }
    }


    /**
     * Matches a search filter whose result key equals [title].
     */
    class TitleMatchFilter(private val title: String) : (SearchView.SearchFilter) -> Boolean {
		/**
		 * True when the filter's result key equals title exactly, case included. A filter with no
		 * result never matches.
		 */
		fun matchesTitle(it: SearchView.SearchFilter) = it.result?.key == title

		override fun invoke(it: SearchView.SearchFilter) = matchesTitle(it)
    }

    /**
     * Copies the fields of the second [Faculty] into the first one.
     */
    object EntryFieldCopier : (Faculty, Faculty) -> Unit {
		/**
		 * Copies first name, last name, role, e-mail and photo from itemData into entry. Other
		 * fields, the id among them, keep entry's values.
		 */
		private fun copyFrom(itemData: Faculty, entry: Faculty) {
            entry.firstName = itemData.firstName
            entry.lastName = itemData.lastName
            entry.role = itemData.role
            entry.email = itemData.email
            entry.photo = itemData.photo
        }

		/**
		 * The arguments are swapped on the way in, so invoke(value, item) writes item's fields
		 * into value. Value is the target.
		 */
		override fun invoke(value: Faculty, item: Faculty) = copyFrom(item, value)
    }

    object ExhibitorIdComparator : (Exhibitor, Exhibitor) -> Boolean {
		/**
		 * Two exhibitors match when their ids are equal. Two null ids count as equal too.
		 */
		private fun sameIdAs(itemData: Exhibitor, item: Exhibitor) = itemData.id == item.id

		override fun invoke(value: Exhibitor, item: Exhibitor) = sameIdAs(value, item)
    }

    /**
     * Copies the fields of the second [Exhibitor] into the first one.
     */
    object ExhibitorFieldCopier : (Exhibitor, Exhibitor) -> Unit {
		/**
		 * Copies title, subtitle, description and url from itemData into item. Other fields stay.
		 */
		private fun copyFrom(itemData: Exhibitor, item: Exhibitor) {
            item.title = itemData.title
            item.subtitle = itemData.subtitle
            item.description = itemData.description
            item.url = itemData.url
        }

		/**
		 * As in EntryFieldCopier, the first argument is the target: invoke(value, item) writes
		 * item's fields into value.
		 */
		override fun invoke(value: Exhibitor, item: Exhibitor) =
			copyFrom(item, value)
    }

    /**
     * Once the token task succeeds, posts the [callKey]/[callUrl] pair through the api and
     * re-sends the request with the outcome of that call.
     */
    class MapSaveListener(
        val repoInstance: MusicRepository, val callKey: String?, val callUrl: String?,
        val sendParams: String?, val sendBooleanKey: Boolean, val sendBooleanValue: Boolean?,
        val method: (() -> Unit)?
    ) : OnCompleteListener<String> {

        /**
         * Only a successful token task leads anywhere. Otherwise method never runs.
         */
        override fun onComplete(task: Task<String>) {
            if (!task.isSuccessful) return
            // callKey and callUrl must both be non-null; the !! throws inside the listener
            // otherwise. sendParams and the token follow the one-entry map.
            repoInstance.dispatchResult(
                repoInstance.getApi().postCallbackFields(
                    hashMapOf(
                        callKey!! to callUrl!!
                    ), sendParams, task.result
                )
            )
                { result ->
                    if (result.status == ResultStatus.SUCCESS) {
                        // On success, the follow-up sends sendBooleanValue as the my-visit flag
                        // and then runs method, but only when sendBooleanKey is set. Without
                        // sendBooleanKey, method does not run either.
                        if (sendBooleanKey)
                            repoInstance.sendSignedRequestWithDefaults(
                                callKey, callUrl, sendBooleanValue,
                                notify = true,
                                actionFun = method
                            )
                    } else if (result.status == ResultStatus.ERROR) {
                        // On error, notify is false, so no flag is sent and only method runs.
                        // LOADING leads to neither branch.
                        repoInstance.sendSignedRequestWithDefaults(
                            callKey,
                            callUrl,
                            sendBooleanValue,
                            notify = false,
                            actionFun = method
                        )
                    }
                }
        }
    }

    /**
     * Same as [MapSaveListener], but posts the pair through the api's data call.
     */
    class TokenSaveListener(
        val repoInstance: MusicRepository, val callKey: String?, val callValue: String?,
        val sendParams: String?, val sendBooleanKey: Boolean, val sendBooleanValue: Boolean?,
        val method: (() -> Unit)?
    ) : OnCompleteListener<String> {
        /**
         * Only a successful token task leads anywhere. Otherwise method never runs.
         */
        override fun onComplete(task: Task<String>) {
            if (!task.isSuccessful) return
            // The pair goes through postCallbackData instead of postCallbackFields. callKey and
            // callValue must be non-null because of the !!.
            repoInstance.dispatchResult(
                repoInstance.getApi().postCallbackData(
                    hashMapOf(
                        callKey!! to callValue!!
                    ), sendParams, task.result
                )
            )
                { result ->
                    if (result.status == ResultStatus.SUCCESS) {
                        // On success, the flag is sent and method runs only when sendBooleanKey is
                        // set.
                        if (sendBooleanKey) repoInstance.sendSignedRequestWithDefaults(
                            callKey,
                            callValue,
                            sendBooleanValue,
                            notify = true,
                            actionFun = method
                        )
                    } else if (result.status == ResultStatus.ERROR) {
                        // On error, only method runs, since notify is false. LOADING is ignored.
                        repoInstance.sendSignedRequestWithDefaults(
                            callKey,
                            callValue,
                            sendBooleanValue,
                            notify = false,
                            actionFun = method
                        )
                    }
                }
        }

    }

	/**
	 * Same test as TitleMatchFilter: exact, case-sensitive equality of the filter's result key. A
	 * filter with no result never matches.
	 */
	class KeyMatchFilter(private val key: String) : (SearchView.SearchFilter) -> Boolean {
		fun matchesKey(it: SearchView.SearchFilter) = it.result?.key == key

		override fun invoke(it: SearchView.SearchFilter) = matchesKey(it)}

	/**
	 * Maps a filter to its title without diacritics. A filter with no title maps to null.
	 */
	object SearchKeyMapper : (SearchView.SearchFilter) -> String? {
		override fun invoke(it: SearchView.SearchFilter) = it.title?.stripDiacritics()}

	/**
	 * Same mapping as SearchKeyMapper: the title without diacritics, or null.
	 */
	object SearchQueryMapper : (SearchView.SearchFilter) -> String? {
		override fun invoke(it: SearchView.SearchFilter) = it.title?.stripDiacritics()}

	class TokenUpdateListener(
		val repository: MusicRepository,
		val itemType: String?,
		val itemId: String?,
		val rating: Int?,
		val comment: String?,
		val signHash: String?,
		val showResult: Boolean,
		val onDone: () -> Unit) : OnCompleteListener<String> {
		/**
		 * A failed token task ends here, so onDone never runs.
		 */
		override fun onComplete(task: Task<String>) {
			if (!task.isSuccessful) return
			val result =
				repository.getApi().submitEvaluation(itemType, itemId, rating,
					comment, signHash, task.result)
			// The token is the device id of the evaluation. ResultDispatchHandler sends rating and
			// comment again on error. showResult serves as its finish flag, so on success onDone
			// runs only when showResult is true.
			repository.dispatchResult(result, repository.ResultDispatchHandler(itemType, itemId, rating, comment, showResult, onDone))
		}}

	/**
	 * Faculty entries match on key, while ExhibitorIdComparator matches Exhibitor entries on id.
	 */
	object KeyComparator : (Faculty, Faculty) -> Boolean {
		/**
		 * Speakers match when their keys are equal, unlike mergeFaculties, which matches by id.
		 */
		override fun invoke(value: Faculty, faculty: Faculty) = value.key == faculty.key}


    /**
     * Every stored abstract entry, unsorted. It is the match pool for mergeEntries.
     */
    private fun findAllAbstracts(realm: Realm): RealmResults<AbstractEntry> {
        return realm.where(AbstractEntry::class.java).findAll()
    }

    /**
     * Each downloaded session takes only the favorite flag of its stored twin, found by id. The
     * list is changed in place and returned.
     */
    private fun attachSessionLabels(list: List<Session>?, realm: Realm): List<Session>? {
        list.forEachMatching(findSessions(realm), { session, stored -> session.id == stored.id }) { session, stored ->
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
        // Linear search per item: n items against m candidates take up to n times m comparisons. A
        // null receiver or null candidates skip all work. Only the first accepted candidate is
        // applied, and the receiver is returned unchanged, null included.
        this?.forEach { source ->
            candidates
                ?.firstOrNull { matches(source, it) }
                ?.let { target -> apply(source, target) }
        }
        return this
    }

    /**
     * Records an album entry for primary.secondary through updateAlbum. With a sign hash stored,
     * flag becomes the like flag, detail the playlist track id, the hash the reason, and favourite
     * is set true. Without one, only the track id is set and favourite false.
     */
    private fun sendWithSignHash(
        flag: Boolean,
        primary: String,
        secondary: String,
        detail: String,
        onComplete: () -> Unit
    ) {
        val field: PreferenceStore.BaseField =
            PreferenceStore.HashField.SIGNHASH
        // The preferences are picked by field type. SIGNHASH is a HashField, so the hash
        // preferences are read.
        val store = this@MusicRepository.pref
        val signHash: String? =
            when (field) {
                is PreferenceStore.StringField -> store.stringPreferences
                is PreferenceStore.HashField -> store.hashPreferences
                is PreferenceStore.LongField -> store.longPreferences
                is PreferenceStore.BooleanField -> store.booleanPreferences
                is PreferenceStore.IntField -> store.intPreferences
                else -> {
                    throw IllegalArgumentException("Must choice BaseField class")
                }
            }.getString(field.get(), null)
        // An empty hash is handled like a missing one.
        if (signHash != null && signHash.isNotEmpty()) {
            // The token itself is not passed on. It only gates the update: a failed token task
            // returns without updating, and onComplete does not run.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener { token ->
                if (!token.isSuccessful) {
                    return@addOnCompleteListener
                }
                updateAlbum(primary, secondary, flag, null, detail, true, null, signHash, null, onComplete)
            }
        } else {
            // No hash means no waiting for a token. The album is updated at once, and onComplete
            // runs after its commit.
            updateAlbum(primary, secondary, null, null, detail, false, null, null, null, onComplete)
        }
    }

    /**
     * Returns null when no filter of that type exists, so the caller can skip the field. Otherwise
     * it returns whether value is one of the diacritic-stripped titles of those filters. The test
     * is exact equality, so case must match: "Cardiologie" does not match a filter titled
     * "cardiologie".
     */
    private fun containsLabelValue(field: String, value: String, filters: List<SearchView.SearchFilter>?): Boolean? {
        val values =
            filters
                ?.asSequence()
                ?.filter { filter -> filter.type == field }
                ?.map { filter -> filter.title?.stripDiacritics() }
                ?.toList()
        if (values != null && !values.isEmpty()) {
            return values.contains(value)
        }
        return null
    }

    private fun <T> isNullOrEmptyList(list: List<T>?): Boolean {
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
        // matched stays null until some field can be judged. If it is still null at the end, no
        // field applied and the session is rejected.
        var matched: Boolean? = null
        for (field in fields) {
            val fieldMatch: Boolean =
                when (field) {
                    "labelCategorySession" -> {
                        val label = session.labelCategorySession
                        // A session without this label is not judged on it. The loop moves to the
                        // next field.
                        if (label.isNullOrEmpty()) continue
                        // No filter of this type also skips the field rather than failing it.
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
                                ?.map { filter -> filter.title?.stripDiacritics() }
                                ?.toList()
                        // Tags with no tag filter are skipped, like the labels above.
                        if (filterValues.isNullOrEmpty()) continue
                        // Tag names and filter titles are both stripped of diacritics before
                        // comparing.
                        val tagNames = session.tag?.map { tag -> tag.name?.stripDiacritics() } ?: emptyList()
                        // One shared name is enough. For example, tags [A, B] against tag filters
                        // [B, C] share B and pass. Unlike the labels, the tag test is
                        // case-sensitive set intersection.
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
            // Filters of different types combine with AND. For example, with fields
            // [labelThemeSession, room], a matching theme and a non-matching room return false
            // here at once.
            if (!fieldMatch) {
                return false
            }
        }
        return matched ?: false
    }

    /**
     * Unlike matchesFilters, fields combine with OR: the first field that contains the query,
     * ignoring case, returns true. The query is expected to be stripped of diacritics already;
     * field values are stripped here.
     */
    private fun matchesQuery(query: String, session: Session, fields: List<String>): Boolean {
        var result = false
        for (field in fields) {
            val fieldMatch =
                when (field) {
                    "tag" -> {
                        val tags = session.tag
                        val count =
                            tags?.count { tag ->
                                tag.name?.stripDiacritics()?.contains(query, true) == true
                            } ?: 0
                        // At least one tag name containing the query is enough. A session without
                        // tags gives a count of 0.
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
                        val label = session.labelCategorySession?.stripDiacritics() ?: ""
                        // A missing label becomes "", which contains only an empty query.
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
                // Stops at the first hit. The remaining fields are not examined.
                break
            }
        }

        return result
    }

    /**
     * A failed token task returns silently, so callback is never called, not even with LOADING.
     */
    fun login(username: String, password: String, callback: (Resource<LoginResponse>) -> Unit) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { token ->
            if (!token.isSuccessful) {
                return@addOnCompleteListener
            }
            dispatchResult(api.login(username, password, token.result), callback)
        }
    }

    fun registerDeviceToken(title: String) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { token ->
            if (!token.isSuccessful) {
                return@addOnCompleteListener
            }
            // The device is registered only after a successful token task. No callback is passed,
            // so the outcome is not reported.
            dispatchResult(K4EApi.K4EApiDefaults.installDevice(api, token.result, null, null, 6, null))
        }
    }

    /**
     * Deletes every stored object of every model in the default Realm in one synchronous
     * transaction. Cached event data and the attendee's own fields go alike.
     */
    fun clearAll() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm.deleteAll() }
    }

    fun executeAsync(async: () -> Unit) {
        // Runs async on the disk executor. Any Realm use inside it must open its own instance on
        // that thread.
        executors.diskIO().execute { async() }
    }

    /**
     * Resets the my-visit flag of every favorite session, speaker, exhibitor and abstract entry.
     * Notes, ratings and comments stay.
     */
    fun clearFavorites() {
        Realm.getDefaultInstance().executeTransaction { }
        val sessions = Realm.getDefaultInstance()
            .where(Session::class.java)
            .equalTo("favorite", true)
            .findAll()
        // Each object is updated in its own small synchronous transaction on the calling thread.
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




    /**
     * Collects the ids of the matching types, then returns the abstracts whose type field is among
     * them, ordered by number. Exact mode compares the raw name, case included. Otherwise the
     * match is a substring test that ignores diacritics.
     */
    fun searchByType(keyword: String, isExact:Boolean): RealmResults<Abstract>?{
        val realm = Realm.getDefaultInstance()
        val typeIds = ArrayList<Int?>()

        realm.where<Type>().findAll().filter {
            if(isExact){
                it.name == keyword
            }else{
                val strippedKeyword = keyword.stripDiacritics()
                // isExact is false in this branch, so !isExact passes true and the substring test
                // also ignores case.
                it.name?.stripDiacritics()?.contains(strippedKeyword, !isExact) ?: false
            }
        }.map {
            typeIds += it.id
        }

        // The in filter compares the abstract's type field with the collected type ids.
        // sortByNumber orders the result ascending by number.
        return realm.where<Abstract>().`in`("type", typeIds.toTypedArray()).apply { sortByNumber(this) }.findAll()
    }

    /**
     * Every stored co-author, unsorted.
     */
    fun getCoAuthors(): RealmResults<CoAuthors>{
        val realm = Realm.getDefaultInstance()
        return realm.where<CoAuthors>().findAll()
    }

    /**
     * Same as searchByType, but it goes through themes and filters abstracts on their theme field.
     */
    fun searchByTheme(keyword: String, isExact:Boolean): RealmResults<Abstract>?{
        val realm = Realm.getDefaultInstance()
        val themeIds = ArrayList<Int?>()

        realm.where<Theme>().findAll().filter {
            if(isExact){
                it.name == keyword
            }else{
                val strippedKeyword = keyword.stripDiacritics()
                // isExact is false here, so the substring test ignores case as well as diacritics.
                it.name?.stripDiacritics()?.contains(strippedKeyword, !isExact) ?: false
            }
        }.map {
            themeIds += it.id
        }

        // Abstracts whose theme id is among the matched themes, ascending by number.
        return realm.where<Abstract>().`in`("theme", themeIds.toTypedArray()).apply { sortByNumber(this) }.findAll()
    }

    fun existsById(id:Int?): Boolean{
        // A null id answers false without opening Realm.
        id ?: return false
        val realm = Realm.getDefaultInstance()
        val entry =  realm.where(AbstractEntry::class.java).equalTo("id", id).findFirst()
        return entry != null
    }

    fun searchAbstracts(keyword: String): List<Abstract> {

        // Text and co-author matches come first, each part in its own number order.
        val searchAll = searchAll(keyword).toMutableList()

        searchAll.addAll(searchByTheme(keyword, false)?.toList() ?: emptyList())

        searchAll.addAll(searchByType(keyword, false)?.toList() ?: emptyList())

        // The three lists are concatenated, not merged. An abstract found by more than one search
        // appears more than once, and the whole list is not re-sorted.
        return searchAll
    }

    /**
     * The stored abstract entries, by number, that [searchAbstracts] finds or whose title contains
     * the keyword (ignoring case and diacritics), each once.
     */
    fun searchAbstractEntries(keyword: String): List<AbstractEntry> {
        // Each stored entry is checked against this id list with a linear lookup.
        val ids = searchAbstracts(keyword).map { it.id }
        // Filtering the number-sorted entries keeps their order. Each entry appears at most once,
        // even when searchAbstracts returned its abstract several times.
        return Realm.getDefaultInstance().where<AbstractEntry>().apply { sortByNumber(this) }.findAll().filter {
            it.id in ids || it.title?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true
        }
    }

    /**
     * Searches exhibitors by name.
     *
     * @param keyword [String] to search in the name.
     * @return List of [Exhibitor].
     *
     */
    fun searchExhibitorNames(keyword: String): List<Exhibitor> {
        // The search ignores diacritics and case. The results are sorted by raw name; exhibitors
        // without a name sort first, and they match only an empty keyword.
        val realm = Realm.getDefaultInstance()
        return realm
                .where(Exhibitor::class.java)
                .findAll()
                .filter {
                    val stripDiacritics = (it.name ?: "").stripDiacritics()
                    // An empty keyword is contained in every name, so it returns all exhibitors.
                    stripDiacritics.contains(keyword.stripDiacritics(), true)
                }
                .sortedBy { it.name }
    }

    /**
     * Searches speakers by first or last name.
     *
     * @param keyword [String] to search in the name.
     * @return List of [Faculty].
     */
    fun searchFacultyNames(keyword: String): List<Faculty> {
        // A speaker matches on first or last name, ignoring diacritics and case. Speakers without
        // a name are treated as "" and match only an empty keyword.
        val realm = Realm.getDefaultInstance()
        return realm.where(Faculty::class.java)
            .findAll()
            .filter {
                val firstName = (it.firstName ?: "").stripDiacritics()
                val lastName = (it.lastName ?: "").stripDiacritics()
                // A hit in either name is enough. For example, "mul" finds a speaker whose last
                // name is Müller.
                firstName.contains(keyword.stripDiacritics(), true)
                        || lastName.contains(keyword.stripDiacritics(), true)
            }
            .sortedBy { it.lastName }
    }

    /**
     * The stored entry with this id, or null.
     */
    fun getAbstractById(id: Int): AbstractEntry?{
        val realm = Realm.getDefaultInstance()
        return realm.where<AbstractEntry>().equalTo("id",id).findFirst()
    }

    fun searchFiltered(
        fields: Array<String>,
        keyword: String?,
        filters: List<SearchFilter>?
    ): List<Session> {
        val realm = Realm.getDefaultInstance()
        // Starts from every stored session, unsorted, as a plain list.
        var result = realm.where<Session>().findAll().toList()

        // A null or empty keyword skips the text search. Only the filters below then narrow the
        // list.
        if(!keyword.isNullOrEmpty()){

            // Titles of sessions whose raw title contains the keyword, ignoring case but not
            // diacritics.
            val sessionTitles = searchSessions(keyword).map { it.title ?: ""}
            // Topic names of every speaker whose name matches. A topic without a name counts as
            // the text "null".
            val topicNames = searchFacultyNames(keyword).map { it.topics?.map { it.name ?: "null"} ?: emptyList<String>()}.flatten()
            // Only topic names that equal one of those session titles remain.
            val intersectedSpeakers = topicNames.intersect(sessionTitles).map { it }

            // A session stays when its speaker value is one of those names, or when any of the
            // given fields contains the stripped keyword.
            val filtered = result.filter {
                val matchesKeyword = matchesQuery(keyword.stripDiacritics(), it, fields.toList())
                (intersectedSpeakers.contains(it.speaker)) || matchesKeyword
            }
            result = filtered
        }

        // Filters apply only when fields is non-empty. A session must then pass matchesFilters, so
        // a session with no field that has a filter of its type is dropped.
        if(fields.isNotEmpty() && !filters.isNullOrEmpty()) {
            result = result.filter { session -> matchesFilters(session,fields.toList(),filters) }
        }

        return result
    }

    fun searchByTitle(keyword:String):List<Abstract>{
        val realm = Realm.getDefaultInstance()
        var result = ArrayList<Abstract>()
        // A prefix match that ignores case but not diacritics. Results come in stored order,
        // unsorted.
        realm.where<Abstract>().findAll().filter { it.title?.startsWith(keyword,true) == true }.map {
            result.add(it)
        }
        return result
    }

    /**
     * Searches abstracts by co-author name or by their text fields.
     *
     * @param keyword [String] to search in the names and fields.
     * @return Matching abstracts.
     */
    fun searchAll(keyword: String): List<Abstract>{

        // Every comparison below strips diacritics and ignores case, on both the keyword and the
        // field.
        val realm = Realm.getDefaultInstance()

        // Receives the ids of co-authors whose first or last name contains the keyword.
        val authorIds = ArrayList<Int?>()

        return realm.where<CoAuthors>()
            .findAll()
            .filter {
                val first = (it.firstName?.stripDiacritics() ?: "").contains(keyword.stripDiacritics(), true)
                val last = (it.lastName?.stripDiacritics() ?: "").contains(keyword.stripDiacritics(), true)
                first || last
            }
            .map {
                authorIds += it.id
            }
            .let {

                val result = ArrayList<Abstract>()

                // An abstract matches when any of its tags carries one of those co-author ids, or
                // when any of the listed text fields contains the keyword.
                realm.where<Abstract>().findAll().filter { abstract ->
                    val isTagMatch = abstract.tags?.asSequence()?.mapNotNull { tag -> tag.id }?.any { it in authorIds } ?: false

                    val isMatch = isTagMatch ||
                            abstract.title?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.subtitle?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.summary?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.presenter?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.affiliation?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.room?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.track?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.level?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.category?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.language?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.keywords?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true ||
                            abstract.body?.stripDiacritics()?.contains(keyword.stripDiacritics(), true) == true

                    if(isMatch){
                        result.add(abstract)
                    }
                    isMatch
                }

                // This return leaves searchAll itself, not only the let block, with the matches
                // sorted ascending by number.
                return result.sortedBy { it.number }
            }
    }

    fun notifyChanges(
        signed: Boolean,
        appId: String,
        fcmToken: String,
        alert: Boolean?,
        signHash: String?,
        itemId: Int?,
        track: String?,
        callback: () -> Unit
    ) {
        // A true alert subscribes the device to the appId topic.
        if(alert == true){
            subscribeToNotifications(signed, appId, fcmToken, true, callback)
        }

        // Only a false alert reaches this branch and unsubscribes. A null alert changes no
        // subscription.
        if(alert == false || signHash?.isEmpty() == true && alert == false){
            subscribeToNotifications(signed, appId, fcmToken, false, callback)
        }

        // Any non-null hash, even an empty one, goes to sendWithSignHash, which then handles the
        // empty hash like a missing one.
        signHash?.let {
            sendWithSignHash(signed, appId, fcmToken, signHash, callback)
        }

        // Each branch that runs calls callback on its own completion, so callback can run more
        // than once. For example, alert true with a hash and an itemId can run it three times.
        if(itemId != null || track != null){
            registerForNotifications(signed, appId, fcmToken, itemId, track, callback)
        }
    }

    fun getCoAuthorsByIds(vararg id:Int?): RealmResults<CoAuthors>{
        // Speakers' co-authors whose id is among the given ones, in stored order.
        return Realm.getDefaultInstance().where(CoAuthors::class.java).`in`("id", id).findAll()
    }

    fun getPresentations(): RealmResults<DocumentItem>{
        // Every stored document, as a live Realm result.
        return Realm.getDefaultInstance().where(DocumentItem::class.java).findAll()
    }

    fun reportIntervention(interventionId: String, question: String, callback: (Resource<Void>) -> Unit) {

        val firebaseTokenTask = FirebaseMessaging.getInstance().getToken()

        firebaseTokenTask.addOnCompleteListener(object : OnCompleteListener<String> {
            override fun onComplete(token: Task<String>) {
                // A failed token task returns without any report, so callback is never called.
                if (!token.isSuccessful){
                    return
                }

                // The question goes out with the token as its last argument. callback receives
                // LOADING and then the final result.
                dispatchResult(api.submitQuestion(interventionId, question, token.result), callback)
            }
        })
    }

    /**
     * Sorts ascending by the number field. It fits any model that has one; for any other model,
     * Realm rejects the field name when the query is built.
     */
    fun <T> sortByNumber(query: RealmQuery<T>): RealmQuery<T>{
        return query.sort("number", Sort.ASCENDING)
    }





    /**
     * Matches the raw name, ignoring case but not diacritics, and leaves the order unsorted.
     * searchExhibitorNames is the diacritic-free, sorted variant.
     */
    fun searchExhibitors(keyword: String): List<Exhibitor> =
            Realm.getDefaultInstance().where(Exhibitor::class.java).findAll()
                    .filter { it.name?.contains(keyword, true) == true }

    /**
     * By last name, then first name, both ascending.
     */
    fun sortByName(query: RealmQuery<Faculty>): RealmQuery<Faculty> =
            query.sort(arrayOf("lastName", "firstName"), arrayOf(Sort.ASCENDING, Sort.ASCENDING))

    fun searchFaculties(keyword: String): List<Faculty> =
            Realm.getDefaultInstance().where(Faculty::class.java).findAll()
                    .filter {
                        // A raw substring test that ignores case but not diacritics. A null name
                        // never matches.
                        val firstNameMatches = it.firstName?.contains(keyword, true) == true
                        val lastNameMatches = it.lastName?.contains(keyword, true) == true
                        firstNameMatches || lastNameMatches
                    }

    /**
     * Interventions whose id is among the given ones. An empty argument list yields no ids to
     * match.
     */
    fun getInterventionsByIds(vararg interventionIds: String): RealmResults<Intervention> =
            Realm.getDefaultInstance().where(Intervention::class.java)
                    .`in`("id", interventionIds)
                    .findAll()

    /**
     * Orders by date first, then start and order. Room order and finish break remaining ties
     * before room name and title.
     */
    fun sortSessions(query: RealmQuery<Session>): RealmQuery<Session> {
        query.sort(
                arrayOf("date", "start", "order", "roomObject.order", "finish", "roomObject.name", "title"),
                arrayOf(Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING,
                        Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING)
        )
        return query
    }

    /**
     * The stored room with this id, or null.
     */
    fun getRoom(id: Int): Room? =
            Realm.getDefaultInstance().where(Room::class.java).equalTo("id", id).findFirst()

    /**
     * A raw title match that ignores case but not diacritics. Results are unsorted.
     */
    fun searchSessions(keyword: String): List<Session> =
            Realm.getDefaultInstance().where(Session::class.java).findAll()
                    .filter { it.title?.contains(keyword, true) == true }

    fun loadAbstracts(callback: (Resource<List<Abstract>>) -> Unit = {}) {
        // The anonymous RemoteResource is built and not kept. It receives the query, call and save
        // steps below.
        object: RemoteResource<List<Abstract>, AbstractListResponse>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Abstract> = realm.where(Abstract::class.java).findAll()

            override fun createCall(): Call<AbstractListResponse> = getApi().getAbstractsList(cacheKey)

            /**
             * Types, co-authors and themes are saved before the entries that refer to them.
             */
            override fun saveCallResult(response: AbstractListResponse?, realm: Realm) {
                saveRealmItems(response?.types, realm)
                saveRealmItems(response?.coAuthors, realm)
                saveRealmItems(response?.themes, realm)
                // mergeEntries copies the stored favorite flags into the list first. If the two
                // lines were swapped, the server's flags would be saved and the attendee's lost.
                mergeEntries(response?.list, realm)
                saveRealmItems(response?.list, realm)
            }
        }
    }

    /**
     * Collects the sessions a faculty member takes part in, directly or through interventions.
     */
    fun getFacultySessions(faculty: Faculty): List<Session> {
        // Session ids come from the speaker's direct sessions plus the session of each of their
        // interventions.
        val sessions = ArrayList<Session>()
        val sessionIds = ArrayList<String>()
        faculty.sessions?.let { refs ->
            sessionIds.addAll(refs.mapNotNull { it.id })
        }
        faculty.interventions?.let { refs ->
            val interventionIds = refs.mapNotNull { it.id }.toTypedArray()
            // Interventions without a sessionId add nothing.
            sessionIds.addAll(getInterventionsByIds(*interventionIds).mapNotNull { it.sessionId })
        }
        // distinct removes repeats. For example, a direct session S1 plus an intervention in S1
        // give S1 once. The result follows sortSessions order.
        sessions.addAll(getSessionsByIds(*sessionIds.distinct().toTypedArray()))
        return sessions
    }

    fun getSessionsByIds(vararg sessionIds: String): RealmResults<Session> {
        // Sessions whose id is among the given ones, sorted by sortSessions.
        val query = Realm.getDefaultInstance().where(Session::class.java)
                .`in`("id", sessionIds)
        sortSessions(query)
        return query.findAll()
    }

    fun getProgrammes(): RealmResults<Programme> =
            Realm.getDefaultInstance().where(Programme::class.java).distinct("label").findAll()

    fun loadExhibitors(callback: (Resource<List<Exhibitor>>) -> Unit = {}) {
        object: RemoteResource<List<Exhibitor>, List<Exhibitor>>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Exhibitor> {
                val query = realm.where(Exhibitor::class.java)
                // The local list holds only exhibitors whose firm is set. Exhibitors saved without
                // a firm are stored but not shown from here.
                filterFirms(query)
                return query.findAll()
            }

            override fun createCall(): Call<List<Exhibitor>> = getApi().getExhibitors(cacheKey)

            override fun saveCallResult(response: List<Exhibitor>?, realm: Realm) {
                // mergeExhibitors runs before the exhibitors themselves are saved.
                mergeExhibitors(response, realm)
                // The merged list overwrites stored exhibitors with the same id. Stored exhibitors
                // missing from the response stay.
                saveRealmItems(response, realm)
            }
        }
    }

    fun getSpecialties(): RealmResults<Specialty> =
            Realm.getDefaultInstance().where(Specialty::class.java).findAll()

    fun loadFaculties(callback: (Resource<List<Faculty>>) -> Unit = {}) {
        object: RemoteResource<List<Faculty>, List<Faculty>>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Faculty> {
                val query = realm.where(Faculty::class.java)
                // The local list is ordered by last name, then first name.
                sortByName(query)
                return query.findAll()
            }

            override fun createCall(): Call<List<Faculty>> = getApi().getFaculties(cacheKey)

            override fun saveCallResult(response: List<Faculty>?, realm: Realm) {
                // mergeFaculties runs before the faculties are saved.
                mergeFaculties(response, realm)
                // Saved after mergeFaculties has set each speaker's stored favorite flag.
                saveRealmItems(response, realm)
            }
        }
    }

    fun getTheme(id: Int?): Theme? =
            Realm.getDefaultInstance().where(Theme::class.java).equalTo("id", id).findFirst()

    fun getThemes(): RealmResults<Theme> =
            Realm.getDefaultInstance().where(Theme::class.java).distinct("label").findAll()

    fun getType(id: Int?): Type? =
            Realm.getDefaultInstance().where(Type::class.java).equalTo("id", id).findFirst()

    fun loadInterventions(callback: (Resource<List<Intervention>>) -> Unit = {}) {
        object: RemoteResource<List<Intervention>, List<Intervention>>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Intervention> {
                val query = realm.where(Intervention::class.java)
                return query.findAll()
            }

            override fun createCall(): Call<List<Intervention>> = getApi().getInterventions(cacheKey)

            override fun saveCallResult(response: List<Intervention>?, realm: Realm) {
                // Interventions are saved as they come. There is no merge, because they hold no
                // attendee state here.
                saveRealmItems(response, realm)
            }
        }
    }

    fun getTypes(): RealmResults<Type> =
            Realm.getDefaultInstance().where(Type::class.java).distinct("label").findAll()

    fun registerFcmToken() {
        val firebaseMessaging = FirebaseMessaging.getInstance()
        // A failed token task sends nothing. The log line does not include the token.
        firebaseMessaging.token.addOnCompleteListener { token ->
            if(token.isSuccessful) {
                Log.i("Odessa", "Token received")
                // Registers the device with the token. No callback is passed, so the outcome is
                // dropped.
                dispatchResult(K4EApi.K4EApiDefaults.installDevice(getApi(), token.result, null, null, 6, null))
            }
        }
    }

    fun loadSessions(callback: (Resource<List<Session>>) -> Unit = {}) {
        object: RemoteResource<List<Session>, SessionsResponse>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Session> {
                val query = realm.where(Session::class.java)
                // The local list is in sortSessions order.
                sortSessions(query)
                return query.findAll()
            }

            override fun createCall(): Call<SessionsResponse> {
                val mobileHash = cacheKey
                Log.d("Barnaby", "mobileHash loaded")
                return getApi().getSessions(mobileHash)
            }

            override fun saveCallResult(response: SessionsResponse?, realm: Realm) {
                // Each session is linked to the room whose id equals its roomId. If no room
                // matches, roomObject is set to null.
                val updated = response?.sessions?.map { session ->
                    val room = response.rooms?.firstOrNull { it.id == session.roomId }
                    session.roomObject = room
                    // Credits are rebuilt into a fresh RealmList. A credit whose id equals a tag's
                    // key becomes a Credit with that tag's id and name; other credits are kept as
                    // they came. For example, credit id "k1" with tag {key "k1", id 5, name "N"}
                    // gives Credit("k1", 5, "N").
                    val credits = RealmList<Credit>()
                    session.credits?.map { credit ->
                        val tag = response.tags?.firstOrNull { it.key == credit.id }
                        if(tag != null) {
                            Credit(credit.id, tag.id, tag.name)
                        } else {
                            credit
                        }
                    }?.run {
                        credits.addAll(this)
                    }
                    // A session without credits ends up with an empty list, not null.
                    session.credits = credits
                    session
                }
                attachSessionLabels(updated, realm)
                // The user's own fields of each stored session carry over to the new one with its id.
                val stored = realm.where(Session::class.java).findAll()
                // Each downloaded session takes note, rating, comment and favorite from its stored
                // twin with the same id. Sessions without a twin keep what the server sent.
                updated?.forEach { new -> stored.firstOrNull { SameIdComparator(new, it) }?.let { ResultFieldCopier(new, it) } }
                // All stored sessions are deleted after their fields were copied and before the
                // new ones are saved. Sessions the server no longer sends therefore disappear, and
                // the copy above must stay before this line.
                realm.delete(Session::class.java)
                // Sessions are saved before their rooms and tags. The room objects were already
                // linked above.
                saveRealmItems(updated, realm)
                saveRealmItems(response?.rooms, realm)
                saveRealmItems(response?.tags, realm)
            }
        }
    }

    fun loadConfiguration(callback: (Resource<Settings>) -> Unit = {}) {
        object: RemoteResource<Settings, Settings>(executors, callback) {
            /**
             * The first stored Settings object, or null when none is stored.
             */
            override fun loadFromDb(realm: Realm): Settings? = realm.where(Settings::class.java).findFirst()

            override fun createCall(): Call<Settings> = getApi().getSettings(cacheKey)

            override fun saveCallResult(response: Settings?, realm: Realm) {
                // A single object, written through saveRealmItem rather than the list variant.
                saveRealmItem(response, realm)
            }
        }
    }

    fun updateAbstractEntry(
            id: Int?,
            myVisit: Boolean?,
            note: String?,
            rating: Int?,
            comment: String?,
            callback: ((AbstractEntry) -> Unit)? = null
    ) {
        // executeTransactionAsync needs a looper thread. OnSuccess comes back on this thread,
        // where realm is read again.
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync(ItemUpdater(id, myVisit, note, rating, comment),
                Realm.Transaction.OnSuccess {
                    // The object is read and the update is sent only when a callback is
                    // given. Without a callback, the local transaction runs but no update request
                    // is sent. A null id is sent as the string "null".
                    callback?.apply {
                        val query = realm.where(AbstractEntry::class.java)
                        query.equalTo("id", id)
                        query.findFirst()?.run {
                            callback(this)
                        }
                        // The item type is "abstract". The id goes as text.
                        sendSignedRequestWithDefaults(false, "abstract", id.toString(), myVisit, note, rating, comment)
                    }
                })
    }

    fun updateExhibitor(
            id: Int?,
            myVisit: Boolean?,
            note: String?,
            rating: Int?,
            comment: String?,
            callback: ((Exhibitor) -> Unit)? = null
    ) {
        // Same flow as updateAbstractEntry. The update runs in the background, and the post
        // follows only when a callback is given.
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync(ProfileUpdater(id, myVisit, note, rating, comment),
                Realm.Transaction.OnSuccess {
                    callback?.apply {
                        val query = realm.where(Exhibitor::class.java)
                        query.equalTo("id", id)
                        query.findFirst()?.run {
                            callback(this)
                        }
                        // The item type is "exhibitor". A null id is sent as the string "null".
                        sendSignedRequestWithDefaults(false, "exhibitor", id.toString(), myVisit, note, rating, comment)
                    }
                })
    }

    fun loadAbstractsHeader(force: Boolean, callback: (Resource<out Abstract>) -> Unit) {
        // Works on the first stored Abstract only, which serves as the header of the abstract
        // data.
        object : DatabaseBoundResource<Abstract, Abstract>(executors, callback) {
            override fun createCall(): Call<Abstract> =
                    api.getAbstracts(cacheKey)

            override fun loadFromDb(realm: Realm): Abstract? =
                    realm.where(Abstract::class.java).findFirst()

            override fun saveCallResult(item: Abstract?, realm: Realm) {
                saveRealmItem(item, realm)
            }

            /**
             * Refetches when forced or when no header is stored yet.
             */
            override fun shouldFetch(item: Abstract?): Boolean =
                    force || isNullValue(item)
        }
    }

    fun fetchAbstractEntries(callback: (Resource<out List<AbstractEntry>>) -> Unit) {
        object : ApiBoundResource<Abstract, List<AbstractEntry>, AbstractListResponse>(executors, callback) {
            // Fetches when the stored hash no longer matches the server's or nothing is cached
            override fun shouldFetch(entries: List<AbstractEntry>?, header: Abstract?): Boolean =
                    !Checks.INSTANCE.equalStrings(pref.get<String>(PreferenceStore.HashField.ABSTRACTS), header?.hash)
                            || isListEmpty(entries)

            override fun loadFromDb(realm: Realm): List<AbstractEntry> =
                    realm.where(AbstractEntry::class.java).run {
                        sortByNumber(this)
                        findAll()
                    }

            /**
             * Lookup lists are saved first: types, co-authors, themes, subthemes and categories.
             * The entries come after them.
             */
            override fun saveCallResult(item: AbstractListResponse?, realm: Realm, header: Abstract?) {
                saveRealmItems(item?.types, realm)
                saveRealmItems(item?.coAuthors, realm)
                saveRealmItems(item?.themes, realm)
                saveRealmItems(item?.subthemes, realm)
                saveRealmItems(item?.categories, realm)
                val list = item?.list

                // The stored favorite flags must be merged in before saving, or they would be
                // overwritten by the server's.
                mergeEntries(list, realm)
                saveRealmItems(list, realm)
                // The new hash is stored only after the data was saved, so the next shouldFetch
                // compares against it. A failure before this line leaves the old hash, and the
                // next call fetches again.
                pref.updateHashes(abstracts = header?.hash)
            }

            override fun createCall(): Call<AbstractListResponse> =
                    api.getAbstractsList(cacheKey)

            override fun createMetaCall(): Call<Abstract> =
                    api.getAbstracts(cacheKey)
        }
    }


    fun updateFaculty(num: String?,
                    myVisit: Boolean?,
                    note: String?,
                    rating: Int?,
                    comment: String?,
                    callback: ((Faculty?) -> Unit)?) {
        val realm = Realm.getDefaultInstance()
        // The update runs in the background. OnSuccess returns on the calling thread.
        realm.executeTransactionAsync(CategoryUpdater(num, myVisit, note, rating, comment), object : Realm.Transaction.OnSuccess {
            override fun onSuccess() {
                // Without a callback, the speaker is neither read back nor posted.
                callback?.also {
                    // The speaker is read back by num. If none is found, the callback is skipped,
                    // but the post still goes out.
                    realm.where(Faculty::class.java).equalTo("num", num)
                            .findFirst()
                            ?.also(it)

                    // The item type is "faculty", and num serves as its id.
                    sendSignedRequestWithDefaults(false, "faculty", num, myVisit, note, rating, comment)
                }
            }
        })
    }

    fun loadDocuments(callback: (Resource<FilesResponse>) -> Unit) {
        // A missing hash is sent as an empty string.
        val hash = pref.get<String>(PreferenceStore.SessionField.SIGNHASH) ?: ""
        object : DatabaseBoundResource<FilesResponse, FilesResponse>(executors, callback) {
            override fun shouldFetch(item: FilesResponse?): Boolean =
                    item?.files?.isEmpty() == true || item?.files?.firstOrNull()?.isValid == true

            /**
             * Wraps all stored documents in a new FilesResponse. files is never null here, though
             * it may be empty.
             */
            override fun loadFromDb(realm: Realm): FilesResponse =
                    FilesResponse().also { it.files = realm.where(DocumentItem::class.java).findAll() }

            override fun saveCallResult(item: FilesResponse?, realm: Realm) {
                // New files are saved only when the first downloaded fileId differs from the first
                // stored one. Equal first ids keep the stored list as it is, and a null response
                // saves nothing.
                if (!item?.files?.firstOrNull()?.fileId.equals(getPresentations().firstOrNull()?.fileId) && item != null) {
                    saveRealmItems(item.files, realm)
                }
            }

            /**
             * The document list is fetched with the session sign hash read above.
             */
            override fun createCall(): Call<FilesResponse> = api.getAttendee(hash)

        }
    }

    /**
     * Exhibitors are checked against the timestamp from the home data, so the list is downloaded
     * only when it changed or nothing is stored.
     * With [force] set (pull-to-refresh) it is downloaded anyway.
     */
    fun fetchExhibitors(force: Boolean, callback: (Resource<List<Exhibitor>>) -> Unit) {
        object : ApiBoundResource<EventData, List<Exhibitor>, List<Exhibitor>> (executors, callback) {

            override fun createCall(): Call<List<Exhibitor>> {
                return api.getExhibitors(cacheKey)
            }

            override fun createMetaCall(): Call<EventData> {
                return api.getHomeData(cacheKey)
            }

            override fun loadFromDb(realm: Realm): List<Exhibitor> {
                // As in loadExhibitors, only exhibitors with a firm are returned.
                return realm.where(Exhibitor::class.java).apply { filterFirms(this) }.findAll()
            }

            override fun shouldFetch(data: List<Exhibitor>?, metaData: EventData?): Boolean {
                // Fetch again when the stored exhibitors timestamp differs from the one the server
                // reports, or when nothing is stored locally.
                // With force set (pull-to-refresh) the server is always asked.
                return !Checks.INSTANCE.equalStrings(
                        pref.getField<String>(PreferenceStore.StringField.EXHIBITORS), metaData?.exhibitorsUpdatedAt
                ) || isListEmpty<Exhibitor>(data)
                        || force
            }

            /**
             * The exhibitors are merged and saved first. The server's timestamp is stored after
             * them.
             */
            override fun saveCallResult(items: List<Exhibitor>?, realm: Realm, metaData: EventData?) {
                // Keeps each stored exhibitor's favorite flag before the downloaded list
                // overwrites the stored one.
                mergeExhibitors(items, realm)

                saveRealmItems(items, realm)

                // The stored timestamp is what shouldFetch compares next time. Writing it only
                // after a save means a failed save is fetched again.
                pref.saveLastUpdates(exhibitorsLastUpdate = metaData?.exhibitorsUpdatedAt)
            }
        }
    }

    fun updateDocumentDate(docId: String, oldDate: String) {
        // The update runs in the background. The document's date is replaced, and a missing docId
        // changes nothing.
        Realm.getDefaultInstance()
                .executeTransactionAsync(
                        PinUpdater(
                                docId,
                                oldDate
                        )
                )
    }

    fun fetchFaculty(force: Boolean, callback: (Resource<List<Faculty>>) -> Unit) {
        object : ApiBoundResource<EventData, List<Faculty>, List<Faculty>>(executors, callback) {
            override fun createCall(): Call<List<Faculty>> {
                return api.getFaculties(cacheKey)
            }

            override fun createMetaCall(): Call<EventData> {
                return api.getHomeData(cacheKey)
            }

            override fun loadFromDb(realm: Realm): List<Faculty> {
                // Ordered by last name, then first name.
                return realm.where(Faculty::class.java).apply { sortByName(this) }.findAll()
            }

            /**
             * Refetches when the stored speaker timestamp differs from the server's, when nothing
             * is stored, or when force is set.
             */
            override fun shouldFetch(data: List<Faculty>?, metaData: EventData?): Boolean {
                return !Checks.INSTANCE.equalStrings(
                        pref.getField<String>(PreferenceStore.StringField.FACULTY), metaData?.facultyUpdatedAt
                ) || isListEmpty<Faculty>(data)
                        || force
            }

            override fun saveCallResult(items: List<Faculty>?, realm: Realm, metaData: EventData?) {
                // Keeps each stored speaker's favorite flag before the download overwrites it.
                mergeFaculties(items, realm)

                saveRealmItems(items, realm)

                // Stored after the save, so an interrupted save leaves the old timestamp and the
                // next call fetches again.
                pref.saveLastUpdates(facultyLastUpdate = metaData?.facultyUpdatedAt)
            }
        }
    }

    fun updateSession(
        sessionId: String?,
        myVisit: Boolean?,
        note: String?,
        rating: Int?,
        comment: String?,
        callback: ((Session?) -> Unit)?
    ) {

        val realm = Realm.getDefaultInstance()

        // The transaction runs on Realm's background thread with its own instance, thread. The
        // session must be looked up there, because objects from the caller's realm cannot be used
        // on that thread.
        realm.executeTransactionAsync({ thread ->

            val session = thread.where(Session::class.java)
                    .equalTo("id", sessionId)
                    .findFirst()

            // A missing session makes the transaction a no-op. SessionLoader still runs on
            // success.
            session?.let {
                myVisit?.let { value ->
                    it.favorite = value
                }

                note?.let { value ->
                    it.note = value
                }

                rating?.let { value ->
                    it.rating = value
                }

                comment?.let { value ->
                    it.comment = value
                }

                thread.insertOrUpdate(it)
            }

        }, SessionLoader(realm, this, sessionId, myVisit, note, rating, comment, callback)
        )
    }

    fun fetchFacultiesByInterventionIds(interventionIds: Array<String>, callback: (Resource<List<Faculty>>)->Unit) {
        object : DatabaseBoundResource<List<Faculty>,List<Faculty>>(executors, callback) {
            override fun loadFromDb(realm: Realm): List<Faculty> {
                // A link query: speakers with at least one intervention whose id is among
                // interventionIds. The field path is built from property names, giving
                // "interventions.id".
                val faculties = realm.where(Faculty::class.java)
                        .`in`(Faculty::interventions.name+"."+Intervention::id.name, interventionIds)
                        .findAll()
                return faculties
            }

            override fun createCall(): Call<List<Faculty>> {
                return api.getFaculties(cacheKey)
            }

            /**
             * Downloads all speakers only when none of the requested ones are stored. A partial
             * local match is returned without a fetch.
             */
            override fun shouldFetch(data: List<Faculty>?): Boolean = isListEmpty<Faculty>(data)

            override fun saveCallResult(items: List<Faculty>?, realm: Realm) {
                // Keeps each stored speaker's favorite flag before the download overwrites it.
                mergeFaculties(items, realm)
                saveRealmItems(items, realm)
            }
        }
    }

    fun fetchFacultiesBySessionId(sessionId: String?, callback: (Resource<List<Faculty>>) -> Unit) {
        object : DatabaseBoundResource<List<Faculty>, List<Faculty>> (executors, callback){

            override fun loadFromDb(realm: Realm): List<Faculty> {
                // A link query on "sessions.id": speakers linked to this session.
                val faculties = realm.where(Faculty::class.java)
                        .equalTo(Faculty::sessions.name+"."+Session::id.name, sessionId)
                        .findAll()
                return faculties
            }

            override fun createCall(): Call<List<Faculty>> {
                return api.getFaculties(cacheKey)
            }

            /**
             * Downloads only when no stored speaker is linked to the session.
             */
            override fun shouldFetch(data: List<Faculty>?): Boolean = isListEmpty<Faculty>(data)

            override fun saveCallResult(items: List<Faculty>?, realm: Realm) {
                // Keeps each stored speaker's favorite flag before the download overwrites it.
                mergeFaculties(items, realm)
                saveRealmItems(items, realm)
            }


        }
    }

    fun updateAlbum(
        listId: String?,
        itemId: String?,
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
        // Albums are keyed by "listId.itemId". For example, list "12" and item "34" give "12.34";
        // a null part becomes the text "null".
        val album = realm.where(Album::class.java)
                .equalTo("id", "$listId.$itemId")
                .findFirst()
        // A synchronous write transaction on the calling thread. The lookup above happened just
        // before it.
        realm.beginTransaction()
        // Null arguments leave a stored field unchanged. For a new album they are passed to the
        // constructor as they are.
        if (album != null) {
            // An entry is removed when the flag being set joins two flags that are already set
            if (isDislike == true && album.isFavourite() == true && album.isPast() == true
                    || isFavourite == true && album.isDisliked() == true && album.isPast() == true
                    || past == true && album.isDisliked() == true && album.isFavourite() == true) {
                // For example, an album already favourite and past gets isDislike = true and is
                // deleted instead of updated.
                album.deleteFromRealm()
            } else {

                isLike?.let {
                    album.setLiked(it)
                }

                isDislike?.let {
                    album.setDisliked(it)
                }

                playlistTrackId?.let {
                    album.setPlaylistTrackId(it)
                }

                isFavourite?.let {
                    album.setFavourite(it)
                }

                playOrder?.let {
                    album.setPlayOrder(it)
                }

                reason?.let {
                    album.setReason(it)
                }

                past?.let {
                    album.setPast(it)
                }

                // Writes the changed album back inside the open transaction.
                realm.insertOrUpdate(album)
            }
        } else {
            // Need to create and save new album to Realm
            val newAlbum = Album(
                    "$listId.$itemId",
                    listId,
                    itemId,
                    isLike,
                    isDislike,
                    playlistTrackId,
                    isFavourite,
                    playOrder,
                    reason,
                    past
            )
            // A new album starts with exactly the given values. No flag combination deletes it on
            // creation.
            realm.insertOrUpdate(newAlbum)
        }
        realm.commitTransaction()
        realm.close()
        // callback runs synchronously after the commit, on the calling thread.
        callback?.invoke()
    }

    fun fetchSessionItems(sessionId: String?, callback: (Resource<List<Intervention>>) -> Unit) {
        object : DatabaseBoundResource<List<Intervention>, List<Intervention>>(executors, callback) {

            override fun createCall(): Call<List<Intervention>> {
                return api.getInterventions(cacheKey)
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
                val interventions = realm.where(Intervention::class.java)
                        .apply {
                            // Only interventions of this session. A null sessionId matches
                            // interventions without one.
                            equalTo("sessionId", sessionId)
                            // The session's interventions come ordered by start, order, finish and
                            // title.
                            sortInterventions(this)
                        }
                        .findAll()
                return interventions
            }
        }
    }

    fun observeAbstractEntries(callback: ()->Unit) {
        val realm = Realm.getDefaultInstance()
        // The callback runs after any change of this Realm, but only while abstract entries are
        // stored.
        realm.addChangeListener(ItemExistsHandler(callback))
    }

    fun fetchMessages(force: Boolean, callback: (Resource<List<Message>>) -> Unit) {

        object : DatabaseBoundResource<List<Message>, List<Message>> (executors, callback){

            override fun loadFromDb(realm: Realm): List<Message> {
                // Every stored message, unsorted.
                val results = realm.where(Message::class.java)
                val messages = results.findAll()
                return messages
            }

            override fun createCall(): Call<List<Message>> {
                return api.getPushMessages(cacheKey)
            }

            override fun saveCallResult(items: List<Message>?, realm: Realm) {
                val existingMessages = realm.where(Message::class.java).findAll()
                // Each downloaded message takes the read state of the stored message with the same
                // id. New messages keep the server's value.
                items.forEachMatching(existingMessages,
                        { message, existing -> message.id == existing.id },
                        { message, existing -> message.isRead = existing.isRead })
                // Saved after the merge, so read messages stay read.
                saveRealmItems(items, realm)
            }

            override fun shouldFetch(data: List<Message>?): Boolean {
                // Refetches when forced or when nothing is stored. Otherwise the stored messages
                // are returned.
                return force || isListEmpty<Message>(data)
            }

        }
    }



    fun uploadImage(file: File, callback: (Resource<Void>) -> Unit) {
        //create RequestBody instance from file
        val requestFile =
            file.asRequestBody("image/${file.extension}".toMediaTypeOrNull())

        // MultipartBody.Part is used to send also the actual file name
        val body =
            MultipartBody.Part.createFormData("file", file.name, requestFile)

        // A missing user sign hash is sent as an empty string.
        val tokenHash = pref.get<String>(PreferenceStore.UserField.SIGNHASH).orEmpty()

        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(object : OnCompleteListener<String> {
                override fun onComplete(task: Task<String>) {
                    // A failed token task returns without any report, so callback is never called.
                    if (!task.isSuccessful) return

                    dispatchResult(api.uploadSelfie(body, tokenHash, task.result), callback)
                }
            })
    }

    fun loginWithToken(callback: (Resource<LoginResponse?>) -> Unit) {
        // The sign hash itself is sent as the login, with no password and no token.
        val signHash = cacheKey

        // Without a sign hash no login request is sent and the callback gets an error instead.
        if (cacheKey.isNullOrEmpty()) callback(Resource.error("Empty", null))
        else dispatchResult(api.login(signHash!!, null, null), callback)
    }

    fun verifyPhone(code: String, phone: String, callback: (Resource<LoginResponse?>) -> Unit) {
        // The code and phone go out as they are. callback receives LOADING and then the result.
        dispatchResult(api.verifyAttendee(code, phone), callback)
    }

    fun clearLocalData(callback: () -> Unit) {
        // callback runs inside a synchronous write transaction on the default Realm, so it may
        // change stored objects. Nothing is deleted here by itself.
        Realm.getDefaultInstance().executeTransaction { callback() }
    }

    fun logout(callback: () -> Unit) {
        // Same as clearLocalData: callback runs inside a synchronous write transaction, and
        // nothing more happens here.
        Realm.getDefaultInstance().executeTransaction { callback() }
    }

    fun fetchSessionsByEventName(callback: (Resource<List<Session>>) -> Unit) {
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
                // The sessions value stored in preferences under DataField.SESSIONS.
                val sessionsKey = pref.get<String>(PreferenceStore.DataField.SESSIONS)

                // Refetches when nothing is stored or when that stored value differs from the
                // event name in the home data.
                return sessions.isNullOrEmpty() || !Checks.INSTANCE.equalStrings(
                    sessionsKey,
                    data?.eventName
                )
            }

            override fun createCall(): Call<SessionsResponse> =
                api.getSessions(cacheKey)

            override fun createMetaCall(): Call<EventData> = api.getHomeData(cacheKey)

            override fun saveCallResult(
                item: SessionsResponse?,
                realm: Realm,
                data: EventData?
            ) {
                // Link each session to its faculty and fill its credits from the matching contributors
                val sessions = item?.sessions?.map { session ->
                    session.faculty = item?.faculties?.firstOrNull {
                        // Each session is linked to the speaker whose id equals its facultyId, or
                        // to null.
                        it.id == session.facultyId
                    }
                    // As in loadSessions, credits are rebuilt: a credit whose id equals a tag key
                    // takes that tag's id and name, and the others stay.
                    session.credits = RealmList<Credit>().apply {
                        addAll(session.credits?.map { credit ->
                            val contributor = item?.tags?.firstOrNull {
                                it.key == credit.id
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

                // Only favorite flags are carried over. Unlike loadSessions, stored sessions are
                // not deleted first, so sessions missing from the response stay stored.
                attachSessionLabels(sessions, realm)
                saveRealmItems(sessions, realm)
                saveRealmItems(item?.faculties, realm)
                saveRealmItems(item?.tags, realm)

                // The event name is stored after the data was saved.
                pref.setCacheKey(data?.eventName)

            }

        }

    }

    fun deleteAccount(callback: () -> Unit) {
        // Same as clearLocalData: callback runs inside a synchronous write transaction.
        Realm.getDefaultInstance().executeTransaction { callback() }
    }



    fun fetchSessionsBySplashDate(callback: ((Resource<List<Session>>) -> Unit)) {

        object : ApiBoundResource<SplashRefResponse, List<Session>, SessionsResponse>(executors, callback) {

            override fun createCall(): Call<SessionsResponse> {
                return api.getSessions(cacheKey)
            }

            override fun createMetaCall() : Call<SplashRefResponse> {
                // The meta call is the splash data, whose date drives shouldFetch.
                return api.getSplash()
            }

            override fun loadFromDb(realm: Realm): List<Session> {
                val query = realm.where<Session>()
                sortSessions(query)
                return query.findAll()
            }

            override fun saveCallResult(item: SessionsResponse?, realm: Realm, result: SplashRefResponse?) {
                val sessions = item?.sessions
                // Attach each session's room and replace its credits with the matching tag data
                val updated = item?.let { response ->
                    sessions?.map { session ->
                        session.apply {
                            // Links the room whose id equals roomId, or null.
                            this.roomObject = response.rooms?.firstOrNull { room -> room.id == session.roomId }

                            val credits = RealmList<Credit>().also {
                                it.addAll(session.credits?.map { credit ->
                                    val tag = response.tags?.firstOrNull { tag -> tag.key == credit.id }
                                    // A credit matching a tag key takes the tag's id and name;
                                    // others stay as they came.
                                    if (tag != null) Credit(credit.id, tag.id, tag.name) else credit
                                } ?: emptyList())
                            }
                            this.credits = credits
                        }
                    }
                }

                // Only favorite flags are carried over, and no stored session is deleted here.
                attachSessionLabels(updated, realm)
                // Rooms are saved after the sessions that link to them.
                saveRealmItems(updated, realm)
                saveRealmItems(item?.rooms, realm)

                pref.update(signHash = result?.date)
            }

            /**
             * Refetches when the stored sessions hash differs from the splash date or when nothing
             * is stored.
             */
            override fun shouldFetch(
                item: List<Session>?,
                result: SplashRefResponse?
            ): Boolean =
                !Checks.INSTANCE.equalStrings(pref[HashField.SESSIONS], result?.date)
                        || isListEmpty(item)
        }
    }

    fun loadSubthemes(callback: (List<Genre>) -> Unit) {

        val realm = Realm.getDefaultInstance()
        // callback runs inside a synchronous write transaction and receives every stored Genre.
        // The results belong to this thread's Realm.
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val query = realm.where<Genre>()
                callback(query.findAll())
            }
        })
    }

    fun fetchSettings(callback: (Resource<Settings>) -> Unit) {

        object : ApiBoundResource<SplashRefResponse, Settings, Settings>(executors, callback) {

            override fun createCall(): Call<Settings> {
                return api.getSettings(cacheKey)
            }

            override fun createMetaCall() : Call<SplashRefResponse> {
                return api.getSplash()
            }

            override fun loadFromDb(realm: Realm): Settings? {
                val query = realm.where<Settings>()
                return query.findFirst()
            }

            override fun saveCallResult(item: Settings?, realm: Realm, result: SplashRefResponse?) {
                // Settings are saved first. The splash background colour is stored after them.
                saveRealmItem(item, realm)
                pref.update(bgColor = result?.backgroundColor)
            }

            /**
             * Refetches when the stored home value differs from the splash background colour or
             * when no settings are stored.
             */
            override fun shouldFetch(
                item: Settings?,
                result: SplashRefResponse?
            ): Boolean =
                !Checks.INSTANCE.equalStrings(pref[HashField.HOME], result?.backgroundColor)
                        || isNullValue(item)
        }
    }

    fun notifyIfNotEmpty(callback: () -> Unit) {

        // callback runs once, synchronously, only when at least one session is stored. The sort
        // does not change that test.
        Realm.getDefaultInstance()
            .executeTransaction { realm ->
                realm.where<Session>()
                    .apply { sortSessions(this) }
                    .findFirst()?.run { callback() }
            }
    }

    fun loadSplash(callback: (Resource<SplashRefResponse>) -> Unit) {

        // Splash data is not cached. Each call goes to the server and reports LOADING, then the
        // result.
        dispatchResult(api.getSplash(), callback)
    }

    fun fetchSplash(callback: (Resource<SplashRefResponse>) -> Unit) {

        // Same request as loadSplash, with the same LOADING-then-result reporting.
        dispatchResult(api.getSplash(), callback)
    }
}
