/*
 * Runs the Firebase half of login as a chain of callbacks: start signs in, a failed sign-in falls
 * back to sign-up, and either success saves the attendee's contact before going home. A failed
 * sign-up goes home without saving. Each attempt shows progress when it begins and the form again
 * when Firebase answers, so a fallback shows progress a second time. A null response stops the
 * chain before any callback runs.
 */
package com.drareren.startechup.jfe2021.activities

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.drareren.startechup.jfe2021.api.response.LoginResponse
import com.drareren.startechup.jfe2021.device.FirestoreContacts
import com.drareren.startechup.jfe2021.repository.networking.Contact

/**
 * The Firebase step of a login, after the event API accepted it (by password or by SMS code): signs
 * the attendee in, or up, and saves their contact, then goes to home.
 */
class FirebaseLogin(private val activity: Activity, private val showProgress: () -> Unit,
                    private val showForm: () -> Unit, private val navigateToMain: () -> Unit) {
    /**
     * One FirebaseAuth instance shared by the sign-in, sign-up and save steps.
     */
    private val auth = FirebaseAuth.getInstance()

    /**
     * The only way in; sign-up is reached only through a failed sign-in.
     */
    fun start(loginResponse: LoginResponse?) = signIn(loginResponse)

    private fun saveProfile(loginResponse: LoginResponse?) {
        val contact = Contact()
        // Only reached after a successful sign-in, which is the precondition for the non-null
        // assertion on the current user.
        contact.authId = auth.currentUser!!.uid
        // Joins whichever names are present, e.g. "Ana" and null gives "Ana"; both null gives an
        // empty name.
        contact.fullName = listOfNotNull(loginResponse?.firstName, loginResponse?.lastName).joinToString(" ")
        // First and last names are set only when the response has them, leaving the Contact
        // defaults otherwise.
        loginResponse?.firstName?.let { contact::firstName.set(it) }
        loginResponse?.lastName?.let { contact::lastName.set(it) }
        // Home opens only when saveContact calls back, not right after the call.
        FirestoreContacts.INSTANCE.saveContact(contact) { navigateToMain() }
    }

    private fun signUp(loginResponse: LoginResponse?) {
        // No response means no progress, no form and no navigation: nothing happens.
        loginResponse?.let {
            showProgress()
            // Uses the same synthetic e-mail and password as signIn, so a later signIn finds this
            // account.
            auth.createUserWithEmailAndPassword("${loginResponse.number}@login.example", "${loginResponse.signHash}")
                .addOnCompleteListener(activity) { task: Task<AuthResult> ->
                    showForm()
                    // A new account gets its contact saved, as on sign-in. If account creation
                    // fails, the user still reaches the main screen without a contact.
                    if (task.isSuccessful)
                        saveProfile(loginResponse)
                    else
                        navigateToMain()
                }

        }
    }

    // The Firebase account uses the login number as a synthetic e-mail address and the sign hash as password.
    private fun signIn(loginResponse: LoginResponse?) {
        loginResponse?.let {
            showProgress()
            // The listener is tied to the activity and removed when it stops, so leaving the
            // screen mid-login drops the rest of the chain, navigation included.
            auth.signInWithEmailAndPassword("${loginResponse.number}@login.example", "${loginResponse.signHash}")
                .addOnCompleteListener(activity) { task: Task<AuthResult> ->
                    showForm()
                    // Any sign-in failure, not only a missing account, leads to an attempt to
                    // create the account with the same credentials.
                    if (task.isSuccessful) saveProfile(loginResponse)
                    else signUp(loginResponse)
                }
        }
    }
}
