/*
 * Shows the networking screen's two tabs.
 */
package com.drareren.startechup.jfe2021.schedule

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.drareren.startechup.jfe2021.activities.NetworkingActivity
import com.drareren.startechup.jfe2021.ui.contacts.ContactListFragment
import com.drareren.startechup.jfe2021.ui.conversations.ConversationListFragment

/** The two pages of networking: the conversations, then the contacts. */
class ChatPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        // Any position other than NetworkingActivity.CHATS_PAGE_NUM gives the contacts page, so
        // that constant decides which side the chats are on.
        return if (position == NetworkingActivity.CHATS_PAGE_NUM) ConversationListFragment() else ContactListFragment()
    }

    /**
     * The count is fixed at two pages, whatever CHATS_PAGE_NUM is.
     */
    override fun getCount(): Int {
        return 2
    }
}
