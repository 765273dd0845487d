/*
 * Opens the evaluation editor prefilled with the faculty's stored rating and comment, then passes
 * the edited values to the activity's update request.
 */
package com.drareren.startechup.jfe2021.activities.details

import android.view.View
import com.drareren.startechup.jfe2021.device.ActionHelper
import com.drareren.startechup.jfe2021.repository.local.model.Faculty

internal class EvaluateClickListener(private val activity: FacultyDetailsActivity, private val faculty: Faculty) : View.OnClickListener {

    override fun onClick(view: View) {

        // Reads the title as currently shown, so the editor displays the formatted name.
        val title =  activity.binding.textViewTitle.text.toString()

        ActionHelper.NoteEditor.editEvaluation(activity, title, faculty.rating, faculty.comment) { rating, comment ->

            activity.requestFacultyUpdate(facultyId = faculty.id, rating = rating, comment = comment)
        }
    }
}
