package com.drareren.startechup.jfe2021.repository

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.common.device.stripDiacritics
import com.drareren.startechup.jfe2021.common.prefs.PreferenceStore
import com.drareren.startechup.jfe2021.repository.local.model.Abstract
import com.drareren.startechup.jfe2021.repository.local.model.CoAuthors
import com.drareren.startechup.jfe2021.repository.local.model.DocumentItem
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.repository.local.model.Theme
import com.drareren.startechup.jfe2021.repository.local.model.Type
import com.drareren.startechup.jfe2021.repository.remote.EventApi
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.ui.widgets.SearchView.SearchFilter
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import io.realm.kotlin.where

class MusicRepository(
    private val pref: PreferenceStore,
    private val api: EventApi,
    val executors: AppExecutors
) {

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees the instance once it has been
         * assigned.
         */
        @Volatile
        private var instance: MusicRepository? = null

        // Double-checked lazy singleton.
        fun getInstance(
            pref: PreferenceStore,
            musicZeppelinApi: EventApi,
            executors: AppExecutors
        ): MusicRepository =
            instance ?: synchronized(this) {
                // The second check under the lock stops two racing callers from each building an
                // instance. Once one exists, later arguments are ignored.
                instance ?: MusicRepository(pref, musicZeppelinApi, executors).also { instance = it }
            }
    }

    fun searchByType(keyword: String, isExact:Boolean): RealmResults<Abstract>?{
        val realm = Realm.getDefaultInstance()
        val typeIds = ArrayList<Int?>()

        realm.where<Type>().findAll().filter {
            // Exact mode compares raw names, case-sensitively and without stripping diacritics.
            // Otherwise both sides are stripped and compared case-insensitively, because
            // ignoreCase is !isExact, which is true here.
            if(isExact){
                it.name == keyword
            }else{
                val strippedKeyword = keyword.stripDiacritics()
                it.name?.stripDiacritics()?.contains(strippedKeyword, !isExact) ?: false
            }
        }.map {
            typeIds += it.id
        }

        // The query is sorted ascending by number before findAll.
        return realm.where<Abstract>().`in`("type", typeIds.toTypedArray()).apply { sortByNumber(this) }.findAll()
    }

    fun getCoAuthors(): RealmResults<CoAuthors>{
        val realm = Realm.getDefaultInstance()
        return realm.where<CoAuthors>().findAll()
    }

    fun searchByTheme(keyword: String, isExact:Boolean): RealmResults<Abstract>?{
        val realm = Realm.getDefaultInstance()
        val themeIds = ArrayList<Int?>()

        // Same matching rules as searchByType, applied to theme names.
        realm.where<Theme>().findAll().filter {
            if(isExact){
                it.name == keyword
            }else{
                val strippedKeyword = keyword.stripDiacritics()
                it.name?.stripDiacritics()?.contains(strippedKeyword, !isExact) ?: false
            }
        }.map {
            themeIds += it.id
        }

        return realm.where<Abstract>().`in`("theme", themeIds.toTypedArray()).apply { sortByNumber(this) }.findAll()
    }

    fun existsById(id:Int?): Boolean{
        // A null id returns false without opening Realm.
        id ?: return false
        val realm = Realm.getDefaultInstance()
        val entry =  realm.where(Abstract::class.java).equalTo("id", id).findFirst()
        return entry != null
    }

    fun searchAbstracts(keyword: String): List<Abstract> {

        val searchAll = searchAll(keyword).toMutableList()

        // Text and co-author matches come first, then theme matches, then type matches. Nothing is
        // deduplicated, so an abstract found in several ways appears more than once.
        searchAll.addAll(searchByTheme(keyword, false)?.toList() ?: emptyList())

        searchAll.addAll(searchByType(keyword, false)?.toList() ?: emptyList())

        return searchAll
    }

    /**
     * Searches exhibitors by name.
     *
     * @param keyword [String] to search in the name.
     * @return List of [Exhibitor].
     *
     */
    fun searchKeywords(keyword: String): List<Exhibitor> {
        val realm = Realm.getDefaultInstance()
        return realm
                .where(Exhibitor::class.java)
                .findAll()
                .filter {
                    // A null name counts as an empty string. An empty keyword matches every
                    // exhibitor, since contains("") is true.
                    val stripDiacritics = (it.name ?: "").stripDiacritics()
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
    fun searchTopics(keyword: String): List<Faculty> {
        val realm = Realm.getDefaultInstance()
        return realm.where(Faculty::class.java)
            .findAll()
            .filter {
                val firstName = (it.firstName ?: "").stripDiacritics()
                val lastName = (it.lastName ?: "").stripDiacritics()
                // Either name matching is enough. Results are ordered by last name, with nulls
                // first.
                firstName.contains(keyword.stripDiacritics(), true)
                        || lastName.contains(keyword.stripDiacritics(), true)
            }
            .sortedBy { it.lastName }
    }

    fun getAbstractById(id: Int): Abstract?{
        val realm = Realm.getDefaultInstance()
        return realm.where<Abstract>().equalTo("id",id).findFirst()
    }

    fun searchFiltered(
        fields: Array<String>,
        keyword: String?,
        filters: List<SearchFilter>?
    ): List<Session> {
        val realm = Realm.getDefaultInstance()
        var result = realm.where<Session>().findAll().toList()

        // A null or empty keyword skips the keyword step, and every session stays.
        if(!keyword.isNullOrEmpty()){

            // These are titles of the sessions found by name. They are intersected with the topic
            // names of matching speakers, and a session whose speaker is in that intersection is
            // kept even when no listed field matches.
            val matchSpeakers = findSessionsByName(keyword).map { it.title ?: ""}
            // A topic with a null name becomes the literal string "null".
            val matchTitles = searchTopics(keyword).map { it.topics?.map { it.name ?: "null"} ?: emptyList<String>()}.flatten()
            val intersectedSpeakers = matchTitles.intersect(matchSpeakers).map { it }

            val filtered = result.filter {
                val matchesKeyword = matchesSearchTerms(keyword.stripDiacritics(), it, fields.toList())
                (intersectedSpeakers.contains(it.speaker)) || matchesKeyword
            }
            result = filtered
        }

        // Label filters apply only when both fields and filters are non-empty.
        if(fields.isNotEmpty() && !filters.isNullOrEmpty()) {
            result = result.filter { session -> matchesLabelFilters(session,fields.toList(),filters) }
        }

        return result
    }

    fun searchByTitle(keyword:String):List<Abstract>{
        val realm = Realm.getDefaultInstance()
        var result = ArrayList<Abstract>()
        // A case-insensitive prefix match on the title, with no diacritic stripping.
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

        val realm = Realm.getDefaultInstance()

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

                // The filter's own return value is unused. Matches are collected in result, which
                // is then sorted by number.
                realm.where<Abstract>().findAll().filter { abstract ->
                    val isTagMatch = abstract.tags?.asSequence()?.mapNotNull { tag -> tag.id }?.any { it in authorIds } ?: false

                    val isAbController = isTagMatch ||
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

                    if(isAbController){
                        result.add(abstract)
                    }
                    isAbController
                }

                // This returns from searchAll itself, not only from the let block.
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
        if(alert == true){
            subscribeToNotifications(signed, appId, fcmToken, true, callback)
        }

        // The second clause also requires alert == false, so only alert == false reaches here. A
        // null alert subscribes in neither direction.
        if(alert == false || signHash?.isEmpty() == true && alert == false){
            subscribeToNotifications(signed, appId, fcmToken, false, callback)
        }

        // Any non-null signHash is sent, even an empty one. The same callback is passed to every
        // request this method makes.
        signHash?.let {
            sendWithSignHash(signed, appId, fcmToken, signHash, callback)
        }

        // Registration runs when either itemId or track is given.
        if(itemId != null || track != null){
            registerForNotifications(signed, appId, fcmToken, itemId, track, callback)
        }
    }

    fun getCoAuthorsByIds(vararg id:Int?): RealmResults<CoAuthors>{
        // The vararg arrives as an array and is passed straight to the in-clause.
        return Realm.getDefaultInstance().where(CoAuthors::class.java).`in`("id", id).findAll()
    }

    fun getPresentations(): RealmResults<DocumentItem>{
        return Realm.getDefaultInstance().where(DocumentItem::class.java).findAll()
    }

    fun reportIntervention(interventionId: String, question: String, callback: (Resource<Void>) -> Unit) {

        val firebaseTokenTask = FirebaseMessaging.getInstance().getToken()

        firebaseTokenTask.addOnCompleteListener(object : OnCompleteListener<String> {
            override fun onComplete(token: Task<String>) {
                // If the token fetch fails, this returns and the callback is never called.
                if (!token.isSuccessful){
                    return
                }

                dispatchResult(api.submitQuestion(interventionId, question, token.result), callback)
            }
        })
    }

    fun sortByNumber(query: RealmQuery<Abstract>): RealmQuery<Abstract>{
        // This sorts the given query in place and returns it, so callers can use it inside apply.
        return query.sort("number", Sort.ASCENDING)
    }

}
