/*
 * Holds one SessionListFragment page per ScheduleGroup, each showing a vertical list of sessions.
 * A page gets its sessions only through a Bundle argument written by newInstance. The page reads
 * that argument back in onCreateView and hands it to a ProgramAdapter.
 */
package com.drareren.startechup.jfe2021.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.schedule.adapter.ProgramAdapter
import com.drareren.startechup.jfe2021.schedule.list.model.ScheduleGroup
import com.drareren.startechup.jfe2021.ui.adapters.ListPagerAdapter

/** The programme's pages: one list of sessions per group, titled with the group's title. */
class ProgramsPagerAdapter(fm: FragmentManager) : ListPagerAdapter<ScheduleGroup>(fm) {

    /**
     * The sessions are copied into the fragment's arguments, so later changes to the group do not
     * reach a page that is already built.
     */
    override fun getItem(position: Int): Fragment = SessionListFragment.newInstance(getItems()[position].sessions)

    override fun getPageTitle(position: Int): CharSequence = getItems()[position].title

    /** Makes the pages again from the current groups. */
    fun reload() = notifyDataSetChanged()

    /** The sessions of one page; a tap opens the session's details. */
    class SessionListFragment : Fragment() {

        // The view is a bare RecyclerView built in code, with no layout file.
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            RecyclerView(inflater.context).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = ProgramAdapter().apply {
                    // This key must match the one newInstance writes. Both use the simple name of
                    // the Session class. requireArguments throws if the fragment was not created
                    // through newInstance.
                    items = requireArguments().getParcelableArrayList<Session>(Session::class.java.simpleName)
                    // The view that was tapped supplies the context for opening the details.
                    setOnItemClick { item, view, _ -> Navigator.openProgramDetails(view.context, item) }
                }
            }

        companion object {
            fun newInstance(sessions: List<Session>) = SessionListFragment().apply {
                arguments = Bundle().apply {
                    // The sessions are wrapped in an ArrayList because putParcelableArrayList
                    // needs that type.
                    putParcelableArrayList(Session::class.java.simpleName, ArrayList(sessions))
                }
            }
        }
    }
}
