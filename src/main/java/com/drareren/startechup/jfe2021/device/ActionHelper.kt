/*
 * Every dialog is built on the given activity, shown at once, and reports back only through its
 * callback; nothing is returned. Closing a dialog with Cancel or the back key runs no callback,
 * except showChoice's Cancel button, which reports NEGATIVE. The note and evaluation editors read
 * their fields only when OK is pressed.
 */
package com.drareren.startechup.jfe2021.device

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.databinding.DialogEvaluationBinding

/** The app's dialogs: confirmations, messages, and the note and evaluation editors. */
object ActionHelper {

    /** Asks the signed-in user (named from [prefs]) to confirm signing out; [onConfirmed] runs on yes. */
    fun confirmSignOut(activity: Activity, prefs: PreferenceStore, onConfirmed: () -> Unit) {
        // Names missing from the store are dropped, e.g. only a first name "Lee" gives "Lee";
        // neither gives an empty string, which the message still takes.
        val name = listOfNotNull(
            prefs.get<String>(PreferenceStore.HashField.FIRSTNAME),
            prefs.get<String>(PreferenceStore.HashField.LASTNAME)
        ).joinToString(" ")
        // The name fills the placeholder in sign_out_message; only the sign-out button runs
        // onConfirmed.
        AlertDialog.Builder(activity)
            .setTitle(R.string.sign_out)
            .setMessage(activity.getString(R.string.sign_out_message, name))
            .setPositiveButton(R.string.sign_out) { _, _ -> onConfirmed() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * A fixed confirm_message; only OK runs the callback.
     */
    fun confirm(activity: Activity, onConfirmed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.confirm_message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirmed() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * One OK button, which only closes the dialog.
     */
    fun showInfo(activity: Activity, message: String) {
        AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    /** [message] with leave (POSITIVE), upload (NEUTRAL) and cancel (NEGATIVE); the button goes to [onResult]. */
    fun showChoice(activity: Activity, message: String, onResult: (DialogResult) -> Unit) {
        // Each button maps to one DialogResult, so the caller handles all three choices in one
        // callback.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.choice_leave) { _, _ -> onResult(DialogResult.POSITIVE) }
            .setNeutralButton(R.string.choice_upload) { _, _ -> onResult(DialogResult.NEUTRAL) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onResult(DialogResult.NEGATIVE) }
            .show()
    }

    /** Editors of the user's note and evaluation of a session, speaker, exhibitor or abstract. */
    object NoteEditor {

        /** A text field holding [note]; OK hands its text to [onSaved]. */
        fun editNote(activity: Activity, title: String?, note: String?, onSaved: (String) -> Unit) {
            val input = EditText(activity).apply {
                setHint(R.string.note_hint)
                // A null note leaves the field empty, so the hint shows.
                setText(note)
            }
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> onSaved(input.text.toString()) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /** A rating bar holding [rating] and a comment field holding [comment]; OK hands both to [onSaved]. */
        fun editEvaluation(activity: Activity, title: String?, rating: Int?, comment: String?, onSaved: (Int, String) -> Unit) {
            val binding = DialogEvaluationBinding.inflate(activity.layoutInflater)
            // A null rating shows no stars.
            binding.ratingBar.rating = (rating ?: 0).toFloat()
            // A null comment starts the field empty.
            binding.editTextComment.setText(comment)
            // The rating bar gives a Float, cut toward zero on save: 3.5 stars is passed as 3.
            // Both values pass even when unchanged.
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(binding.root)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    onSaved(binding.ratingBar.rating.toInt(), binding.editTextComment.text.toString())
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }
}
