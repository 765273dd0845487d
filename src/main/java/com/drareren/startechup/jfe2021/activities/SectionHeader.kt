package com.drareren.startechup.jfe2021.activities

/** The title row above each kind of search suggestion (sessions, speakers, exhibitors, abstracts). */
data class SectionHeader(val title: String)
