/*
 * Routes a tapped content item to the screen for its page type, after a login check for items that
 * need it. Each call reads the stored sign hash from PreferenceStore and then calls the Navigator
 * method chosen by the item's page type string. The external web case navigates only after an
 * asynchronous messaging-token request completes.
 */
package com.drareren.startechup.jfe2021.activities

import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.repository.local.model.ContentItem
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore

/**
 * Implements the function type (ContentItem) -> Unit, so an instance can be passed directly
 * wherever an item-click lambda is expected.
 */
class ItemClickHandler(private val activity: MainActivity) : (ContentItem) -> Unit {

    override fun invoke(item: ContentItem) {
        if (item.requiresLogin()) {
            val signHash = PreferenceStore.getInstance(activity).get<String>(PreferenceStore.HashField.SIGNHASH)
            // A null or empty stored hash both count as signed out, and the item is then not
            // opened.
            if (signHash.isNullOrEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.login_required), Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Matching uses exact strings, so a null or unrecognised page type falls to the else
        // branch.
        when (item.pageType()) {
            "Selfie" -> Navigator.openCamera(activity, item.title() ?: "")
            "ExhibitionMap" -> Navigator.openFloorPlan(activity, null, null, item.title() ?: "")
            "ExternalWebUrl" -> {
                val url = item.url()
                if (url != null) {
                    // the page is only opened once the messaging token is available
                    FirebaseMessaging.getInstance().token
                        .addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                // A failed token request opens nothing and shows no message; the
                                // token value is never passed on, and the sign hash is read only
                                // once the request completes.
                                return@addOnCompleteListener
                            }
                            Navigator.openUrlWithDeviceToken(activity, url, item.title(), PreferenceStore.getInstance(activity).get<String>(PreferenceStore.HashField.SIGNHASH))
                        }
                }
            }
            "InternalWebUrl" -> Navigator.openWebViewer(activity, item.title(), item.url(), PreferenceStore.getInstance(activity).get<String>(PreferenceStore.HashField.SIGNHASH))
            "Exhibitors" -> Navigator.openExhibitor(activity, item.title() ?: "")
            "Abstracts" -> Navigator.openAbstract(activity, item.title() ?: "")
            "Doc" -> {
                val documentItems = activity.repo.getPresentations()
                // With no presentations nothing opens; exactly one opens directly, while two or
                // more open the list titled after the tapped item.
                if (!documentItems.isEmpty()) {
                    if (documentItems.size == 1) {
                        val doc = documentItems.first()
                        if (doc != null) {
                            Navigator.openDocument(activity, doc.title() ?: "", doc)
                        }
                    } else {
                        Navigator.openDocumentList(activity, item.title())
                    }
                }
            }
            "Scan" -> Navigator.openQrReader(activity)
            "Faculties" -> Navigator.openFaculty(activity, item.title() ?: "")
            "Programme" -> Navigator.openProgram(activity, item.title() ?: "")
            "Networking" -> Navigator.openNetworking(activity, item.title() ?: "")
            "Agenda" -> Navigator.openMyVisits(activity, item.title() ?: "")
            else -> {
                Toast.makeText(activity, "The selected page is under development", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
