/*
 * Chains the note editor to the repository: the text confirmed with OK goes to reportIntervention,
 * whose result callback is left empty.
 */
package com.drareren.startechup.jfe2021.core.device

import android.app.Activity
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.device.ActionHelper
import com.drareren.startechup.jfe2021.repository.MusicRepository

object DialogHelper {

    /** Lets the user write a question to the speakers of the intervention [interventionId] and sends it. */
    fun askQuestion(activity: Activity, interventionId: String, repo: MusicRepository) {
        // No starting note, so the field opens empty.
        ActionHelper.NoteEditor.editNote(activity, activity.getString(R.string.question_title), null) {
            repo.reportIntervention(interventionId, it) {}
        }
    }
}
