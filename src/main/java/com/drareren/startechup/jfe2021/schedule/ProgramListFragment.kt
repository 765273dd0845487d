/*
 * Shows one searchable list (programme sessions, speakers, partners or abstracts) inside a pager
 * tab, chosen by the page type and keyword in the fragment arguments that create() stores.
 * initView builds the adapter for that type and wires item clicks to the matching Navigator
 * screen. It also makes pull-to-refresh rerun the same search, then loads once at once. Each load
 * method follows the same steps: search the repository, hand the result to the adapter, report the
 * count to pageChangeListener, then refresh. setPageChangeListener must run before the view is
 * built, or the first count is not reported.
 */
package com.drareren.startechup.jfe2021.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.drareren.startechup.jfe2021.activities.base.BaseActivity
import com.drareren.startechup.jfe2021.repository.MusicRepository
import com.drareren.startechup.jfe2021.databinding.FragmentListBinding
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.fragments.ViewBindingFragment
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor
import com.drareren.startechup.jfe2021.ui.adapters.list.AbstractViewModel
import com.drareren.startechup.jfe2021.schedule.adapter.FacultyAdapter
import com.drareren.startechup.jfe2021.ui.adapters.list.PartnerAdapter
import com.drareren.startechup.jfe2021.schedule.adapter.ProgramAdapter
import com.drareren.startechup.jfe2021.ui.adapters.list.decoration.ItemSpacing

class ProgramListFragment: ViewBindingFragment<FragmentListBinding>(InflaterFunction) {
    private var items: List<Exhibitor> = emptyList()
    /**
     * Receives the number of results after each load, so the pager can show it in the tab title.
     * While it is null, counts are dropped.
     */
    private var pageChangeListener: ((Int) -> Unit)? = null

    init {
        // Partner category labels; the list is not kept.
        listOf("PARTENAIRE OR","PARTENAIRE ARGENT","PARTENAIRE","STAND TECH", "ASSOCIATION", "")
    }

    override fun initView(inflatedView: View) {
        // Null only when the arguments lack this key; create() always sets it. With null,
        // programmes still load, but the other tabs load nothing.
        val keyword  = requireArguments().getString("key-keyword")
        // The hosting activity must be a BaseActivity; any other host makes this cast throw.
        val repo = (activity as BaseActivity).repo

        // The decoration is added each time initView runs on this RecyclerView.
        ViewHelper.addItemDecoration(
                binding.listRecyclerView,
                ItemSpacing()
        )

        // If the page-type argument is missing, the cast of null to the non-null PageType throws.
        val pageType = arguments?.get("key-page-type") as PageType
        // Each branch yields the adapter for its own page type, and that adapter is attached to
        // the RecyclerView below.
        val adapter = when (pageType) {
            PageType.PROGRAMME -> {

                val programListAdapter = ProgramAdapter().apply {
                    repo.notifyIfNotEmpty { refresh() }
                    setOnItemClick { item, view, holder ->
                        com.drareren.startechup.jfe2021.device.Navigator.openProgramDetails(
                                view.context,
                                item
                        )
                    }
                    // The repository search returns its list directly, so the load has finished
                    // when the spinner is cleared on the next line.
                    binding.swipeRefresh.setOnRefreshListener {
                        loadProgrammes(keyword, repo, this)
                        binding.swipeRefresh.isRefreshing = false
                    }
                    // Unlike the other tabs, programmes load even with a null keyword, because
                    // loadProgrammes searches with an empty string instead.
                    loadProgrammes(keyword, repo, this )
                }
                programListAdapter
            }
            PageType.INTERVENANTS -> {
                val facultyAdapter = FacultyAdapter().apply {
                    repo.deleteAccount { refresh() }
                    setOnItemClick { item, view, holder ->
                        com.drareren.startechup.jfe2021.device.Navigator.openFacultyDetails(
                                view.context,
                                item
                        )
                    }
                    binding.swipeRefresh.setOnRefreshListener {
                        // Without a keyword, a pull only clears the spinner and the list keeps its
                        // current items.
                        if (keyword != null) {
                            loadFaculties(keyword, repo, this)
                        }
                        binding.swipeRefresh.isRefreshing = false
                    }
                    if (keyword != null) {
                        loadFaculties(keyword, repo, this)
                    }
                }
                facultyAdapter

            }
            PageType.PARTENAIRES -> {
                val partnerAdapter = PartnerAdapter().apply {
                    repo.logout { refresh() }
                    setOnItemClick { item, view, holder ->
                        com.drareren.startechup.jfe2021.device.Navigator.openExhibitorDetails(
                                view.context,
                                item
                        )
                    }
                    binding.swipeRefresh.setOnRefreshListener {
                        if (keyword != null) {
                            loadPartners(keyword, repo, this)
                        }
                        binding.swipeRefresh.isRefreshing = false
                    }
                    if (keyword != null) {
                        loadPartners(keyword, repo, this)
                    }
                }
                partnerAdapter
            }
            PageType.RÉSUMÉS -> {
                val abstractAdapter = AbstractViewModel.newInstance(repo).apply {
                    repo.observeAbstractEntries { refresh() }
                    setOnItemClick { item, view, holder ->
                        com.drareren.startechup.jfe2021.device.Navigator.openAbstractDetails(
                                view.context,
                                item
                        )
                    }
                    binding.swipeRefresh.setOnRefreshListener {
                        if (keyword != null) {
                            loadSummaries(keyword, repo, this)
                        }
                        binding.swipeRefresh.isRefreshing = false
                    }
                    if (keyword != null) {
                        loadSummaries(keyword, repo, this)
                    }
                }
                abstractAdapter
            }
        }
        // The adapter is attached after its first load has already filled it, so the first layout
        // shows the results.
        binding.listRecyclerView.adapter = adapter
    }


    private fun loadSummaries(
            keyword: String,
            repo: MusicRepository,
            abstractAdapter: AbstractViewModel,
    ) {
        // summaries is treated as nullable below, so a null result reports a count of 0 instead of
        // failing.
        var summaries = repo.searchAbstractEntries(keyword)
        abstractAdapter.setItems(summaries)
        pageChangeListener?.invoke(summaries?.count() ?: 0)
        abstractAdapter.refresh()
    }

    /**
     * Given a keyword that matches three exhibitors, the adapter gets those three and the listener
     * receives 3.
     */
    private fun loadPartners(keyword: String, repo: MusicRepository, partnerAdapter: PartnerAdapter) {
        val exhibitors = repo.searchExhibitorNames(keyword)
        partnerAdapter.setItems(exhibitors)
        pageChangeListener?.invoke(exhibitors.count())
        partnerAdapter.refresh()
    }

    private fun loadFaculties(
            keyword: String,
            repo: MusicRepository,
            facultyAdapter: FacultyAdapter,
    ) {
        val faculties = repo.searchFacultyNames(keyword)
        facultyAdapter.setItems(faculties)
        pageChangeListener?.invoke(faculties.count())
        facultyAdapter.refresh()
    }

    /**
     * Only the last block set is kept. It receives the count of every later load, including swipe
     * refreshes.
     */
    fun setPageChangeListener(block: (Int) -> Unit) {
        pageChangeListener = block
    }

    private fun loadProgrammes(
            keyword: String?,
            repo: MusicRepository,
            programAdapter: ProgramAdapter,
    ) {
        // A null keyword becomes an empty search string, so the programme tab still queries the
        // repository.
        val sessions = repo.searchSessions(keyword = keyword ?: "")
        programAdapter.setItems(sessions)
        pageChangeListener?.invoke(sessions.count())
        programAdapter.refresh()
    }

    /**
     * create() is the only code shown that fills the arguments initView reads. Fragments built
     * another way lack the page type.
     */
    companion object Factory {

        fun create(pageType: PageType, keyword: String): ProgramListFragment {
            val fragment = ProgramListFragment()
            val bundle = Bundle()
            bundle.putSerializable("key-page-type", pageType)
            bundle.putString("key-keyword", keyword)
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Passed to the base class constructor, which uses it to inflate FragmentListBinding.
     */
    private object InflaterFunction : (LayoutInflater, ViewGroup?, Boolean) -> FragmentListBinding {
        override fun invoke(
                inflater: LayoutInflater,
                container: ViewGroup?,
                attach: Boolean
        ): FragmentListBinding {
            return FragmentListBinding.inflate(inflater, container, attach)
        }

    }
}
