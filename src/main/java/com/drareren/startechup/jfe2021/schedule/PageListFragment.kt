/*
 * Shows one list of favorited store entries, chosen by the page type passed in through
 * newInstance. initView opens the default Realm and picks an adapter and a loader for that type.
 * It registers a change listener that reruns the loader and fills the list once directly. Each
 * loader queries entries whose favorite is true, re-queries those results to sort them, gives the
 * sorted results to the adapter and calls its refresh. A row click opens that item's detail
 * screen, and onDestroyView closes the Realm.
 */
package com.drareren.startechup.jfe2021.schedule

import android.os.Bundle
import android.view.View
import com.drareren.startechup.jfe2021.activities.base.BaseActivity
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.repository.MusicRepository
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.repository.local.model.Faculty
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.databinding.FragmentListNoRefreshBinding
import com.drareren.startechup.jfe2021.fragments.ViewBindingFragment
import com.drareren.startechup.jfe2021.ui.adapters.list.AbstractViewModel
import com.drareren.startechup.jfe2021.schedule.adapter.FacultyAdapter
import com.drareren.startechup.jfe2021.ui.adapters.list.PartnerAdapter
import com.drareren.startechup.jfe2021.schedule.adapter.ProgramAdapter
import com.drareren.startechup.jfe2021.ui.adapters.list.decoration.ItemSpacing
import io.realm.Realm
import io.realm.Sort
import io.realm.kotlin.where

/**
 * Create it through Factory.newInstance so that initView finds the page type in its arguments.
 */
class PageListFragment : ViewBindingFragment<FragmentListNoRefreshBinding>(FragmentListNoRefreshBinding::inflate) {

    // The store this page reads, open while its view is: closing it also ends the reloads it
    // registered, which the next view registers again.
    private lateinit var realm: Realm

    override fun initView(view: View) {
        realm = Realm.getDefaultInstance()
        // The host must be a BaseActivity, or this cast throws; it supplies the repository whose
        // sort helpers the loaders use.
        val baseActivity = activity as BaseActivity
        val repo = baseActivity.repo
        val recyclerView = binding.listRecyclerView

        ViewHelper.addItemDecoration(binding.listRecyclerView, ItemSpacing())

        // A fragment made without the key-page-type argument fails here, since a null value cannot
        // be cast to PageType. Each branch ends with its adapter, which becomes the value of the
        // when.
        val adapter = when (arguments?.get("key-page-type") as PageType) {
            PageType.PROGRAMME -> {
                val adapter = ProgramAdapter()
                // The lambda reloads after each change of the store. The direct call below does the
                // first fill.
                realm.addChangeListener {
                    loadFavoriteProgrammes(repo, adapter)
                }
                adapter.setOnItemClick { item, itemView, _ ->
                    Navigator.openProgramDetails(itemView.context, item)
                }
                loadFavoriteProgrammes(repo, adapter)
                adapter
            }
            PageType.INTERVENANTS -> {
                val adapter = FacultyAdapter()
                // As with programmes, a commit to any part of this Realm reloads the speakers, not
                // only a change to a Faculty entry.
                realm.addChangeListener {
                    loadFavoriteSpeakers(repo, adapter)
                }
                adapter.setOnItemClick { item, itemView, _ ->
                    Navigator.openFacultyDetails(itemView.context, item)
                }
                loadFavoriteSpeakers(repo, adapter)
                adapter
            }
            PageType.PARTENAIRES -> {
                val adapter = PartnerAdapter()
                realm.addChangeListener {
                    loadFavoritePartners(repo, adapter)
                }
                adapter.setOnItemClick { item, itemView, _ ->
                    Navigator.openExhibitorDetails(itemView.context, item)
                }
                loadFavoritePartners(repo, adapter)
                adapter
            }
            PageType.RÉSUMÉS -> {
                val adapter = AbstractViewModel.newInstance(repo)
                realm.addChangeListener {
                    loadFavoriteAbstracts(repo, adapter)
                }
                adapter.setOnItemClick { item, itemView, _ ->
                    Navigator.openAbstractDetails(itemView.context, item)
                }
                // The first fill here reads favorite abstracts unsorted. Later reloads through
                // loadFavoriteAbstracts apply repo.sortByNumber.
                val source = realm.where<AbstractEntry>().equalTo("favorite", true).findAll()
                adapter.items = source
                adapter
            }
        }
        recyclerView.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // initView reassigns the field on every new view, so each opened instance is paired with
        // this close.
        realm.close()
    }

    /**
     * Takes the favorited abstracts and shows them in the list view.
     */
    private fun loadFavoriteAbstracts(repo: MusicRepository, adapter: AbstractViewModel) {
        val faves = realm.where<AbstractEntry>().equalTo("favorite", true).findAll()
        // findAll runs the favorite filter, and where() on those results starts a new query
        // limited to them, so a sort can be applied to the query.
        val source = faves.where()
        // The query itself goes to repo.sortByNumber, and the findAll below runs on that same
        // query object.
        repo.sortByNumber(source)
        adapter.items = source.findAll()
        // refresh is called only after items holds the new results.
        adapter.refresh()
    }

    /**
     * Takes the favorited partners and shows them in the list view.
     */
    private fun loadFavoritePartners(repo: MusicRepository, adapter: PartnerAdapter) {
        val faves = realm.where<Exhibitor>().equalTo("favorite", true).findAll()
        val source = faves.where()
        // Realm query methods change the query they are called on, so the ascending firm order
        // reaches the findAll below without keeping the return value.
        source.sort("firm", Sort.ASCENDING)
        adapter.items = source.findAll()
        adapter.refresh()
    }

    /**
     * Takes the favorited speakers and shows them in the list view.
     */
    private fun loadFavoriteSpeakers(repo: MusicRepository, adapter: FacultyAdapter) {
        val faves = realm.where<Faculty>().equalTo("favorite", true).findAll()
        val source = faves.where()
        // repo.sortByName receives the query, and the adapter gets whatever findAll then returns.
        repo.sortByName(source)
        adapter.items = source.findAll()
        adapter.refresh()
    }

    /**
     * Takes the favorited programmes and shows them in the list view.
     */
    private fun loadFavoriteProgrammes(repo: MusicRepository, adapter: ProgramAdapter) {
        val faves = realm.where<Session>().equalTo("favorite", true).findAll()
        val source = faves.where()
        // repo.sortSessions orders the favorite sessions before findAll produces the list.
        repo.sortSessions(source)
        adapter.items = source.findAll()
        adapter.refresh()
    }

    companion object Factory {
        fun newInstance(pageType: PageType) : PageListFragment {
            val result = PageListFragment()
            val args = Bundle()
            // The type is stored under key-page-type, the key that initView reads back. Fragment
            // arguments are kept when the system recreates the fragment.
            args.putSerializable("key-page-type", pageType)
            result.arguments = args
            return result
        }
    }
}
