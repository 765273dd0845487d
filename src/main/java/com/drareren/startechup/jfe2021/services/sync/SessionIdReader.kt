/*
 * Returns the named column of the cursor's current row as an Int, which readRows uses as a
 * session's id.
 */
package com.drareren.startechup.jfe2021.services.sync

import android.database.Cursor

internal object SessionIdReader : (String, Cursor) -> Any {
    override operator fun invoke(idName: String, cursor: Cursor): Any = cursor.getInt(cursor.getColumnIndex(idName))
}
