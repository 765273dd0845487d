/*
 * Builds one ScheduleFragment page for each ScheduleGroup held by the list pager adapter.
 */
package com.drareren.startechup.jfe2021.schedule

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.drareren.startechup.jfe2021.schedule.list.model.ScheduleGroup
import com.drareren.startechup.jfe2021.ui.adapters.ListPagerAdapter

/** The calendar's pages: one day grid of sessions per group, titled with the group's title. */
class CalendarPagerAdapter(fm: FragmentManager) : ListPagerAdapter<ScheduleGroup>(fm) {

    /**
     * Each page receives only its own group's sessions. The position must be within getItems().
     */
    override fun getItem(position: Int): Fragment = ScheduleFragment.newInstance(getItems()[position].sessions)

    override fun getPageTitle(position: Int): CharSequence = getItems()[position].title
}
