/*
 * Screens report one as screenType; the abstracts list reports LIST.
 */
package com.drareren.startechup.jfe2021.activities.base

/** The kind of screen, which picks its toolbar. */
enum class ViewMode {
    GDPR, MAIN, LIST, VIEWER, DETAIL
}
