/*
 * Not a fun interface, so Kotlin callers implement it with an object.
 */
package com.drareren.startechup.jfe2021.activities.base

/** Told when the toolbar's action button is tapped. */
interface ActionListener {
    fun onActionClick()
}
