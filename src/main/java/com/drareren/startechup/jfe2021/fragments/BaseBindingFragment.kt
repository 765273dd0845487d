/*
 * Gives schedule fragments a shared ProgramsBinding view, access to the hosting ProgramActivity
 * and its session repository, and two ways to group sessions for display. Subclasses call
 * observeData, whose repository callback hands the sessions, possibly null, to their
 * onItemsLoaded. They then build groups with groupByDay or groupByTitle. The binding is created in
 * onCreateView and dropped in onDestroyView.
 */
package com.drareren.startechup.jfe2021.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.drareren.startechup.jfe2021.activities.ProgramActivity
import com.drareren.startechup.jfe2021.device.DateFormatter
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.databinding.ProgramsBinding
import com.drareren.startechup.jfe2021.schedule.list.model.ScheduleGroup

abstract class BaseBindingFragment : Fragment() {
    /**
     * This property is only valid between onCreateView and onDestroyView.
     */
    private var _binding: ProgramsBinding? = null
    /**
     * The !! makes any use outside the view lifecycle throw a NullPointerException instead of
     * touching a stale view.
     */
    private val binding get() = _binding!!
    protected lateinit var programActivity: ProgramActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host is not a ProgramActivity; it runs in onCreate, so
        // observeData must not be called before that.
        programActivity = getActivity() as ProgramActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = ProgramsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    protected fun observeData() {
        programActivity.repo.loadSessions { resource ->
            // the status is read, but the items are passed on whatever it is
            resource.status
            onItemsLoaded(resource.data)
        }
    }

    abstract fun onItemsLoaded(items: List<Session>?)

    class ByNameComparator<T : Session?> : Comparator<T> {
        // A null session throws here, while compareValues puts a null title before any other.
        override fun compare(a: T, b: T): Int = compareValues(a!!.title, b!!.title)
    }

    /** One group per day, in the sessions' order, titled with the day, e.g. "17 Jun". */
    protected fun groupByDay(sessions: List<Session>?): MutableList<ScheduleGroup> = sessions.orEmpty().groupBy { it.date }
        .map { (day, daySessions) -> ScheduleGroup(DateFormatter.format(day, DateFormatter.DatePattern.YYYY_MM_DD, DateFormatter.DatePattern.dd_MMM) ?: "", daySessions.toMutableList()) }
        .toMutableList()

    /**
     * Null sessions give an empty list. Titles ["B", "A", "B"] give group "A" with one session and
     * then "B" with two, each in input order.
     */
    protected fun groupByTitle(sessions: List<Session>?): MutableList<ScheduleGroup> {

        val distinctItems = mutableListOf<ScheduleGroup>()

        if (sessions == null) return distinctItems

        // A null title survives distinctBy and sorts first, but mapNotNull then drops it, so
        // sessions without a title land in no group.
        sessions.distinctBy { it.title }
            .sortedWith(ByNameComparator())
            .mapNotNull { it.title }
            .forEach {
                val scheduleGroup = mutableListOf<Session>()
                // Matching is by the whole title, so "AI" and "AI Lab" make a group each.
                sessions.filter { session ->
                    session.title == it
                }.forEach { innerSession ->
                    scheduleGroup.add(innerSession)
                }
                distinctItems.add(ScheduleGroup(it, scheduleGroup))
            }
        return distinctItems
    }
}
