/*
 * Feeds the schedule pager four fixed tabs, one per PageType, each backed by a ProgramListFragment
 * that searches for the same keyword. Each tab title is built from its PageEntry. When a fragment
 * reports a result count, that entry is updated and notifyDataSetChanged() makes the pager read
 * the titles again.
 */
package com.drareren.startechup.jfe2021.schedule

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import java.util.Locale

class ProgramPagerAdapter(private val keyword: String, fm: FragmentManager) : FragmentPagerAdapter(fm) {
    var pageEntries = listOf(
        PageEntry(PageType.PROGRAMME),
        PageEntry(PageType.INTERVENANTS),
        PageEntry(PageType.PARTENAIRES),
        PageEntry(PageType.RÉSUMÉS)
    )
        private set

    override fun getCount(): Int = pageEntries.size

    /**
     * For example, PARTENAIRES with a count of 5 gives "Partenaires" on one line and "(5)" below
     * it.
     */
    override fun getPageTitle(position: Int): CharSequence = pageEntries[position].run {
        "${pageType.name.toLowerCase(Locale.ROOT).capitalize(Locale.ROOT)}\n($count)"
    }

    override fun getItem(position: Int): Fragment {
        val fragment = ProgramListFragment.create(pageEntries[position].pageType, keyword)
        // position is captured, so each fragment updates only its own tab's count.
        fragment.setPageChangeListener { number ->
            pageEntries[position].count = number
            notifyDataSetChanged()
        }
        return fragment
    }
}
