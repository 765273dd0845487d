/*
 * Gives the list pages' tab kinds.
 */
package com.drareren.startechup.jfe2021.schedule

/** The kinds of list page, in tab order; passed to the pages' fragments as a Serializable argument. */
enum class PageType {
    /**
     * Tabs follow this declaration order.
     */
    PROGRAMME, INTERVENANTS, PARTENAIRES, RÉSUMÉS
}
