/*
 * Returns the named column of the cursor's current row as a String, which readRows uses as a
 * speaker's id.
 */
package com.drareren.startechup.jfe2021.services.sync

import android.database.Cursor

internal object SpeakerNumReader : (String, Cursor) -> Any {
    override operator fun invoke(idName: String, cursor: Cursor): Any = cursor.getString(cursor.getColumnIndex(idName))
}
