package com.drareren.startechup.jfe2021.repository

import com.drareren.startechup.jfe2021.repository.common.ResultStatus
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.repository.local.model.DocumentItem
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Message
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.repository.local.model.Tag
import com.drareren.startechup.jfe2021.api.Resource
import f.d.a.b.k.f_2
import f.d.a.b.k.l_2
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import n.d_2

class MusicRepository {

    private class PinUpdater(private val id: String, private val date: String):
            Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(DocumentItem::class.java).i("id", id).l()?.also { item ->
                item.date = date
                realm.Q0(item)
            }
        }
    }

    private object ClearPinsAction: Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(DocumentItem::class.java).findAll().c()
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

    private class MessageListLoader(private val onLoaded: (RealmResults<Message>) -> Unit):
            RealmChangeListener<Realm> {

        override fun onChange(realm: Realm) {
            // Every change to the realm reloads the full message list and hands it to onLoaded.
            onLoaded(realm.where(Message::class.java).findAll())
        }
    }

    private class MessageReadFlagCopier: (Message, Message) -> Unit {

        override fun invoke(new: Message, old: Message) {
            // Only the read flag is taken from the old message; every other field comes from new.
            new.read = old.read
        }
    }

    private object MessageKeyComparator: (Message, Message) -> Boolean {

        override fun invoke(p1: Message, p2: Message): Boolean {
            // Two messages count as the same when their keys match, whatever their other fields
            // hold.
            return p1.key == p2.key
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
            realm.R0(messages)
        }
    }

    private object ItemIdMapper: (Tag) -> Int? {

        override fun invoke(tag: Tag): Int? {
            return tag.id
        }
    }

    private class ItemSortComparator<T>: Comparator<T> {

        override fun compare(a: T, b: T): Int {
            // Throws ClassCastException if T is not an AbstractEntry. compareValues orders a null
            // sortOrder before any non-null value.
            return compareValues((a as AbstractEntry).sortOrder, (b as AbstractEntry).sortOrder)
        }
    }

    private class ItemExistsHandler<T>(private val action: () -> Unit): RealmChangeListener<Realm> {

        override fun onChange(realm: Realm) {
            // The action runs only when the lookup yields an entry; otherwise the change
            // notification is ignored.
            realm.where(AbstractEntry::class.java).l()?.also {
                action()
            }
        }
    }

    internal inner class TokenRetrieveListener<TResult>(private val key: String?, private val value: String?,
            private val path: String?, private val extra: String?, private val finish: Boolean,
            private val onDone: () -> Unit): f_2<String> {

        /**
         * When this check fails, nothing is posted and onDone is never passed on.
         */
        override fun a(token: l_2<String>) {
            if (! token.r())
                return
            val params = HashMap<String, String>()
            // Throws NullPointerException when key or value is null. A null path is sent as an
            // empty string.
            params[key!!] = value!!
            // Success with finish resends with pathSent = true, and success without finish ends
            // here. Error always resends with pathSent = false. Any other status is ignored.
            executeCall(api.postCallbackNote(params, path ?: "", extra, token.n())) { result ->
                if (result.status == ResultStatus.SUCCESS && finish) {
                    sendSignedRequest(key, value, path = path, pathSent = true, onDone = onDone)
                    return@executeCall
                }
                if (result.status == ResultStatus.ERROR)
                    sendSignedRequest(key, value, path = path, pathSent = false, onDone = onDone)
            }
        }
    }

    private class ItemUpdater(private val id: Int?, private val enabled: Boolean?, private val name: String?, private val count: Int?,
            private val label: String?): Realm.Transaction {

        /**
         * Each null argument leaves its field untouched, so this can set fields but never clear
         * one to null. With no matching entry, nothing is written.
         */
        override fun execute(realm: Realm) {
            val value = realm.where(AbstractEntry::class.java).h("id", id).l()
            value?.also {
                enabled?.also { enabled -> it.enabled = enabled }
                name?.also { name -> it.name = name }
                count?.also { count -> it.count = count }
                label?.also { label -> it.label = label }
                realm.Q0(it)
            }
        }
    }

    private class ItemResetter(private val item: AbstractEntry): Realm.Transaction {

        override fun execute(realm: Realm) {
            // Resets the four fields ItemFieldCopier carries over: name and label to null, count
            // to 0, enabled to false.
            realm.where(AbstractEntry::class.java).h("id", item.id).m().also {
                it.name = null
                it.count = 0
                it.enabled = false
                it.label = null
                realm.Q0(it)
            }
        }
    }

    private object ResultFieldCopier: (Session, Session) -> Unit {

        /**
         * These are the same four fields ResultResetter clears, so keep the two lists in step.
         */
        override fun invoke(new: Session, old: Session) {
            new.resultText = old.resultText
            new.resultCode = old.resultCode
            new.resultNote = old.resultNote
            new.resultDone = old.resultDone
        }
    }

    private class ResultResetter(private val session: Session): Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(Session::class.java).i("id", session.id).m().also {
                it.resultText = null
                it.resultCode = 0
                it.resultDone = false
                it.resultNote = null
                realm.Q0(it)
            }
        }
    }

    /** Passes the stored session to the callback, then sends the session request. */
    private class SessionLoader(private val realm: Realm, private val repository: MusicRepository, private val id: String,
            private val finish: Boolean?, private val extra: String?, private val count: Int?,
            private val label: String?, private val onLoaded: ((Session) -> Unit)?): Realm.Transaction.OnSuccess {

        /**
         * Everything here, including the session request, runs inside the onLoaded block. With a
         * null onLoaded, no request is sent. With a non-null one, the request is sent whether or
         * not a matching session was found.
         */
        override fun onSuccess() {
            onLoaded?.also { onLoaded ->
                realm.where(Session::class.java).i("id", id).l()?.also(onLoaded)
                repository.sendSessionRequest(false, "session", id, finish, extra, count, label)
            }
        }
    }

    private object SameIdComparator: (Session, Session) -> Boolean {

        override fun invoke(p1: Session, p2: Session): Boolean {
            // Sessions are matched by id alone, so differing result fields do not make two
            // sessions distinct.
            return p1.id == p2.id
        }
    }

    private inner class ResultDispatchHandler(private val key: String?, private val value: String?,
            private val count: Int?, private val extra: String?, private val finish: Boolean,
            private val onDone: () -> Unit): (Resource<Void>) -> Unit {

        /**
         * A successful result chains only when finish is set. An error always resends with
         * extraSent = false. Other statuses, such as loading, are dropped.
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

    private class ProfileUpdater(private val id: Int?, private val enabled: Boolean?, private val name: String?,
            private val count: Int?, private val label: String?): Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(Exhibitor::class.java).h("id", id).l()?.also {
                enabled?.also { enabled -> it.enabled = enabled }
                name?.also { name -> it.name = name }
                count?.also { count -> it.count = count }
                label?.also { label -> it.label = label }
                realm.Q0(it)
            }
        }
    }

    private class CategoryUpdater(private val num: String, private val enabled: Boolean?,
            private val name: String?, private val count: Int?, private val label: String?): Realm.Transaction {

        override fun execute(realm: Realm) {
            // Faculty rows are matched by the string num, not by a numeric id as the entry and
            // exhibitor updaters are.
            realm.where(Faculty::class.java).i("num", num).l()?.also {
                enabled?.also { enabled -> it.enabled = enabled }
                name?.also { name -> it.name = name }
                count?.also { count -> it.count = count }
                label?.also { label -> it.label = label }
                realm.Q0(it)
            }
        }
    }

    private class ProfileResetter(private val exhibitor: Exhibitor): Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(Exhibitor::class.java).h("id", exhibitor.id).m().also {
                it.name = null
                it.count = 0
                it.enabled = false
                it.label = null
                realm.Q0(it)
            }
        }
    }

    private class PinExistsHandler<T>(private val action: () -> Unit): RealmChangeListener<Realm> {

        override fun onChange(realm: Realm) {
            realm.where(DocumentItem::class.java).l()?.also { action() }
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
            realm.where(Exhibitor::class.java).l()?.also { action() }
        }
    }

    private class CategoryExistsHandler<T>(private val action: () -> Unit): RealmChangeListener<Realm> {

        override fun onChange(realm: Realm) {
            realm.where(Faculty::class.java).l()?.also { action() }
        }
    }

    private class CategoryResetter(private val faculty: Faculty): Realm.Transaction {

        override fun execute(realm: Realm) {
            realm.where(Faculty::class.java).i("num", faculty.num).m().also {
                it.name = null
                it.count = 0
                it.enabled = false
                it.label = null
                realm.Q0(it)
            }
        }
    }

    private object ItemFieldCopier: (AbstractEntry, AbstractEntry) -> Unit {

        override fun invoke(new: AbstractEntry, old: AbstractEntry) {
            new.name = old.name
            new.count = old.count
            new.label = old.label
            new.enabled = old.enabled
        }
    }

    /** Executes the call synchronously and reports loading, success or error to the callback. */
    private class RequestCallbackRunnable(private val callback: ((Resource<Void>) -> Unit)?,
            private val call: d_2<Void>): Runnable {

        /**
         * The loading state is reported before the call runs. Every callback invocation is inside
         * the try, so if the callback throws while handling success or error, it is invoked a
         * second time with an error carrying that throwable's message.
         */
        override fun run() {
            callback?.invoke(Resource.loading(null))
            try {
                call.f().also { response ->
                    when (response.d()) {
                        true -> callback?.invoke(Resource.success(response.a()))
                        false -> callback?.invoke(Resource.error(response.e(), null))
                    }
                }
            } catch (error: Throwable) {
                callback?.invoke(Resource.error(error.message, null))
            }
        }
    }

    private object CategoryComparator: Comparator<Faculty> {

        override fun compare(a: Faculty, b: Faculty): Int {
            // As with compareValues elsewhere, a null sortOrder sorts first.
            return compareValues(a.sortOrder, b.sortOrder)
        }
    }
}
