/*
 * Reads the stored sign hash once, when check runs, into a fixed flag; a missing or empty hash
 * reads as signed out.
 */
package com.drareren.startechup.jfe2021.core.preferences

import android.content.Context

/** Tells whether an attendee is signed in: a sign hash is stored once the login succeeded. */
class AuthChecker private constructor(val isLoggedIn: Boolean) {

    companion object {
        @JvmStatic
        fun check(context: Context) =
                AuthChecker(!PreferenceStore.getInstance(context).get<String>(PreferenceStore.HashField.SIGNHASH).isNullOrEmpty())
    }
}
