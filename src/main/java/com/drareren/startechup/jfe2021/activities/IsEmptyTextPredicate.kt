/*
 * Predicate object that is true for any SearchResultItem whose text is null or empty.
 */
package com.drareren.startechup.jfe2021.activities

internal object IsEmptyTextPredicate : (SearchResultItem) -> Boolean {
    override fun invoke(it: SearchResultItem): Boolean {
        return it.isEmpty()
    }

    private fun SearchResultItem.isEmpty(): Boolean {
        return this.text.isNullOrEmpty()
    }
}
