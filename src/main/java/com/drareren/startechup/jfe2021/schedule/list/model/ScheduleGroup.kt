package com.drareren.startechup.jfe2021.schedule.list.model

import com.drareren.startechup.jfe2021.repository.local.model.Session

/** One page of the programme: the sessions shown under [title]. */
data class ScheduleGroup(val title: String, val sessions: MutableList<Session>)
