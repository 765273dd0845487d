package com.drareren.startechup.jfe2021.repository

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.drareren.startechup.jfe2021.utils.extensions.stripDiacritics
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.ui.widgets.SearchView

class MitreItemRepository {

    /**
     * Matches a search filter whose result key equals [title].
     */
    class TitleMatchFilter(private val title: String) : (SearchView.SearchFilter) -> Boolean {
		fun matchesTitle(it: SearchView.SearchFilter) = it.result?.key == title

		override fun invoke(it: SearchView.SearchFilter) = matchesTitle(it)
    }

    /**
     * Copies the fields of the second [Faculty] into the first one.
     */
    object EntryFieldCopier : (Faculty, Faculty) -> Unit {
		/**
		 * Only name, role, email and photo are copied; every other field of entry keeps its value.
		 */
		private fun copyFrom(itemData: Faculty, entry: Faculty) {
            entry.name = itemData.name
            entry.role = itemData.role
            entry.email = itemData.email
            entry.photo = itemData.photo
        }

		/**
		 * Arguments are swapped on purpose: the second parameter is the source and the first is
		 * the one that gets overwritten.
		 */
		override fun invoke(value: Faculty, item: Faculty) = copyFrom(item, value)
    }

    object ItemIdComparator2 : (Exhibitor, Exhibitor) -> Boolean {
		private fun sameIdAs(itemData: Exhibitor, item: Exhibitor) = itemData.id == item.id

		override fun invoke(value: Exhibitor, item: Exhibitor) = sameIdAs(value, item)
    }

    /**
     * Copies the fields of the second [Exhibitor] into the first one.
     */
    object ItemFieldCopier2 : (Exhibitor, Exhibitor) -> Unit {
		private fun copyFrom(itemData: Exhibitor, item: Exhibitor) {
            item.title = itemData.title
            item.subtitle = itemData.subtitle
            item.description = itemData.description
            item.url = itemData.url
        }

		/**
		 * The second argument is the source and the first is the target, the same order as
		 * EntryFieldCopier.
		 */
		override fun invoke(value: Exhibitor, item: Exhibitor) =
			copyFrom(item, value)
    }

    /**
     * Once the token task succeeds, posts the [callKey]/[callUrl] pair through the api and
     * re-sends the request with the outcome of that call.
     */
    class MapSaveListener(
        val repoInstance: MitreItemRepository, val callKey: String?, val callUrl: String?,
        val sendParams: String?, val sendBooleanKey: Boolean, val sendBooleanValue: Boolean?,
        val method: (() -> Unit)?
    ) : OnCompleteListener<String> {

        override fun onComplete(task: Task<String>) {
            // A failed token task ends here silently: nothing is posted and method never runs.
            if (!task.isSuccessful) return
            // callKey and callUrl must both be non-null once the token task succeeds, or the
            // force-unwrap throws inside this callback.
            repoInstance.dispatchError(
                repoInstance.getApi().postCallbackFields(
                    hashMapOf(
                        callKey!! to callUrl!!
                    ), sendParams, task.result
                )
            )
                { result ->
                    if (result.status == ResultStatus.SUCCESS) {
                        // On success the request is re-sent with notify = true only when
                        // sendBooleanKey is set. Statuses other than SUCCESS and ERROR trigger
                        // nothing.
                        if (sendBooleanKey)
                            repoInstance.sendSignedRequestWithDefaults(
                                callKey, callUrl, sendBooleanValue,
                                notify = true,
                                actionFun = method
                            )
                    } else if (result.status == ResultStatus.ERROR) {
                        // On error the request is always re-sent, with notify = false, whatever
                        // sendBooleanKey says.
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
        val repoInstance: MitreItemRepository, val callKey: String?, val callValue: String?,
        val sendParams: String?, val sendBooleanKey: Boolean, val sendBooleanValue: Boolean?,
        val method: (() -> Unit)?
    ) : OnCompleteListener<String> {
        override fun onComplete(task: Task<String>) {
            // callKey and callValue follow the same non-null rule as in MapSaveListener.
            if (!task.isSuccessful) return
            repoInstance.dispatchError(
                repoInstance.getApi().postCallbackData(
                    hashMapOf(
                        callKey!! to callValue!!
                    ), sendParams, task.result
                )
            )
                { result ->
                    if (result.status == ResultStatus.SUCCESS) {
                        if (sendBooleanKey) repoInstance.sendSignedRequestWithDefaults(
                            callKey,
                            callValue,
                            sendBooleanValue,
                            notify = true,
                            actionFun = method
                        )
                    } else if (result.status == ResultStatus.ERROR) {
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

	class KeyMatchFilter(private val key: String) : (SearchView.SearchFilter) -> Boolean {
		/**
		 * A filter with a null result never matches, because key is non-null.
		 */
		fun matchesKey(it: SearchView.SearchFilter) = it.result?.key == key

		override fun invoke(it: SearchView.SearchFilter) = matchesKey(it)}

	/**
	 * A null title maps to null, and diacritics are stripped so that accented and plain spellings
	 * give the same key.
	 */
	object SearchKeyMapper : (SearchView.SearchFilter) -> String? {
		override fun invoke(it: SearchView.SearchFilter) = it.title?.stripDiacritics()}

	object SearchQueryMapper : (SearchView.SearchFilter) -> String? {
		override fun invoke(it: SearchView.SearchFilter) = it.title?.stripDiacritics()}

	class TokenUpdateListener(
		val repository: MitreItemRepository,
		val sessionId: String?,
		val attendeeId: String?,
		val rating: Int?,
		val comment: String?,
		val eventId: String?,
		val showResult: Boolean,
		val onDone: () -> Unit) : OnCompleteListener<String> {
		override fun onComplete(task: Task<String>) {
			// When the token task fails, nothing is submitted and onDone is not reached from here.
			if (!task.isSuccessful) return
			// The token from the task is passed as the last argument.
			val result =
				repository.getApi().submitEvaluation(sessionId, attendeeId, rating,
					comment, eventId, task.result)
			repository.dispatchError(result, ResultDispatchHandler(this))
		}}

	/**
	 * Faculty entries match on key, while ItemIdComparator2 matches Exhibitor entries on id.
	 */
	object KeyComparator : (Faculty, Faculty) -> Boolean {
		override fun invoke(value: Faculty, faculty: Faculty) = value.key == faculty.key}}
