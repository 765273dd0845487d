package com.drareren.startechup.jfe2021.schedule

/** One search-results tab: its page type and the number of results it found. */
class PageEntry(val pageType: PageType, var count: Int = 0)
