/*
 * Holds one attendee's networking profile, filled by Firestore mapping or by the constructor.
 */
package com.drareren.startechup.jfe2021.repository.networking

import java.util.Date

/**
 * An attendee in networking: the document users/{authId}. [isNetworkEnable] says whether they take
 * part in networking, [isNetworkActive] whether they are online; [privateConversationId] holds the
 * ids of their private conversations.
 */
class Contact(uid: String = "", var firstName: String = "", var lastName: String = "") {
    var authId: String = uid
    /**
     * This is computed once from the constructor names, leaving out empty parts. With first name
     * "A" and an empty last name it is "A", with no trailing space. Setting firstName later does
     * not update it.
     */
    var fullName: String = listOf(firstName, lastName).filter { it.isNotEmpty() }.joinToString(" ")
    var firebaseInstanceIdToken: String? = null
    var createdAt: Date? = null
    var privateConversationId: Map<String, Any?> = emptyMap()

    @JvmField
    var isNetworkEnable: Boolean = false

    @JvmField
    var isNetworkActive: Boolean = false
}
