/*
 * Opens the note editor prefilled with the faculty's stored notes. When the editor returns, it
 * asks the activity to save the text as the notes field and to rebind the screen.
 */
package com.drareren.startechup.jfe2021.activities.details

import android.view.View
import com.drareren.startechup.jfe2021.device.ActionHelper
import com.drareren.startechup.jfe2021.repository.local.model.Faculty

internal class ShareClickListener(private val activity: FacultyDetailsActivity, private val faculty: Faculty) : View.OnClickListener {

    override fun onClick(view: View) {

        val title = activity.binding.textViewTitle.text.toString()

        ActionHelper.NoteEditor.editNote(activity, title, faculty.notes) {

            activity.requestFacultyUpdate(facultyId = faculty.id, notes = it)
        }
    }
}
