/*
 * Supplies a pager with four pages, one per PageType in the listed order, each built as a
 * PageListFragment for that type and titled from the type's name.
 */
package com.drareren.startechup.jfe2021.schedule

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import java.util.Locale

class PageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private var pageTypes = listOf(
        PageType.PROGRAMME,
        PageType.INTERVENANTS,
        PageType.PARTENAIRES,
        PageType.RÉSUMÉS
    )

    override fun getItem(position: Int): Fragment {
        return PageListFragment.newInstance(pageTypes[position])
    }

    override fun getCount(): Int {
        return pageTypes.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // PARTENAIRES becomes partenaires, then Partenaires; Locale.ROOT keeps this case change
        // the same on any device locale.
        return pageTypes[position].name.toLowerCase(Locale.ROOT).capitalize(Locale.ROOT)
    }
}
