/*
 * Binds abstract entries in a list. Each row shows status indicators, code, title and a theme
 * label looked up through the repository for that row.
 */
package com.drareren.startechup.jfe2021.ui.adapters.list

import android.view.LayoutInflater
import android.view.ViewGroup
import com.drareren.startechup.jfe2021.databinding.ItemAbstractBinding
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.repository.MusicRepository
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.BaseViewHolder
import com.drareren.startechup.jfe2021.ui.schedule.adapter.base.ItemAdapter

/** Abstract list (an adapter, despite its name): indicators, code, title and the theme read from [repo]. */
class AbstractViewModel private constructor(private val repo: MusicRepository) :
    ItemAdapter<AbstractEntry, AbstractViewModel.AbstractViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AbstractViewHolder(ItemAbstractBinding.inflate(LayoutInflater.from(parent.context), parent, false), repo)

    class AbstractViewHolder(private val binding: ItemAbstractBinding, private val repo: MusicRepository) :
        BaseViewHolder<AbstractEntry>(binding) {

        override fun bind(item: AbstractEntry) {
            // The flag view shows whether the entry was visited.
            ViewHelper.setVisible(binding.layoutStatus.viewFlag, item.visited)
            // The mark view shows whether the entry has a note.
            ViewHelper.setVisible(binding.layoutStatus.viewMark, item.hasNote)
            ViewHelper.setTextOrHide(binding.textViewAbstractCode, item.code)
            ViewHelper.setTextOrHide(binding.textViewAbstractTitle, item.title)
            // The theme is looked up on each bind by themeId. If the lookup finds nothing, null is
            // passed to setTextOrHide.
            ViewHelper.setTextOrHide(binding.textViewAbstractTheme, repo.getTheme(item.themeId)?.label)
            ViewHelper.animateViews(binding.textViewAbstractTitle)
        }
    }

    companion object {
        /**
         * This factory is the only way to build the adapter, since the constructor is private.
         */
        fun newInstance(repo: MusicRepository) = AbstractViewModel(repo)
    }
}
