package com.drareren.startechup.jfe2021.activities

/** One data set with its remote version, named for the section it belongs to. */
class SearchResultItem(val name: String, val text: String?)
