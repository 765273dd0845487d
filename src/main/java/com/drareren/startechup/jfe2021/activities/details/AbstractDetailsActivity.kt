/*
 * Shows one abstract entry taken from the launching intent: two toggle buttons reflect its visited
 * and note state, and a WebView renders its fields as HTML. Each button change goes through
 * repo.updateAbstractEntry, whose callback runs bindViews again with the returned entry, so the
 * listeners and the page are rebuilt from fresh data. Rendering waits for the abstracts header to
 * load, because the header supplies the labels paired with the entry's values. Swipe-to-refresh
 * reloads the header with forceReload set, and the WebView client keeps the refresh spinner on
 * until the page finishes.
 */
package com.drareren.startechup.jfe2021.activities.details

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.databinding.ActivityAbstractDetailsBinding
import com.drareren.startechup.jfe2021.device.ActionHelper
import com.drareren.startechup.jfe2021.device.HtmlBuilder
import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry
import com.drareren.startechup.jfe2021.services.sync.SyncType

class AbstractDetailsActivity : BaseShellActivity() {

    private lateinit var binding: ActivityAbstractDetailsBinding

    override val screenType: ViewMode
        get() = ViewMode.VIEWER

    override fun getSyncTasks(): Array<SyncType> = arrayOf(SyncType.ABSTRACTS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAbstractDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repo.submitTitle(title as String)
    }

    // Runs on create and on each sync of the abstracts.
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {
        // If the extra is missing or is not an AbstractEntry, nothing is bound and the screen
        // stays empty.
        val entry = intent.extras?.getParcelable<AbstractEntry>("key-abstractId")

        if (entry != null) { bindViews(entry) }
    }

    private fun bindViews(entry: AbstractEntry) {
        binding.buttonMyVisits.isActivated = entry.visited
        binding.buttonNotes.isActivated = entry.hasNote
        binding.buttonMyVisits.setOnClickListener {
            binding.buttonMyVisits.apply {
                // isActivated holds the state currently shown, so its negation is sent. The button
                // itself only changes when the repository callback rebinds with the updated entry.
                updateAbstract(entry.abstractId, visited = !isActivated)
            }
        }
        binding.buttonNotes.setOnClickListener(NoteClickListener(this, entry))

        binding.swipeRefreshWebViewer.setOnRefreshListener { loadWebContent(forceReload = true, entry = entry) }
        loadWebContent(forceReload = false, entry = entry)
    }

    private class NoteClickListener(
        private val activity: AbstractDetailsActivity,
        private val entry: AbstractEntry,
    ) : View.OnClickListener {
        /**
         * The editor starts from the entry's current note. The edited text comes back through the
         * lambda and is saved as the note only, with the other fields left null.
         */
        override fun onClick(v: View) { ActionHelper.NoteEditor.editNote(activity, entry.code, entry.note) { activity.updateAbstract(entry.abstractId, note = it) } }
    }

    /**
     * Every optional field defaults to null and is forwarded unchanged. The callback rebinds all
     * views, which also reloads the page without forcing a header reload.
     */
    private fun updateAbstract(abstractId: Int?, visited: Boolean? = null, note: String? = null, rating: Int? = null, ratingNote: String? = null) {
        repo.updateAbstractEntry(abstractId, visited, note, rating, ratingNote) { bindViews(it) }
    }

    private fun loadWebContent(forceReload: Boolean, entry: AbstractEntry) {
        with(binding.webView) {

            // A new client replaces the previous one on each load, so only the latest load drives
            // the spinner.
            webViewClient = object : WebViewClient() {
                /* keep the refresh indicator on while page resources are loading */
                override fun onLoadResource(view: WebView?, url: String?) {
                    super.onLoadResource(view, url)
                    binding.swipeRefreshWebViewer.isRefreshing = true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    binding.swipeRefreshWebViewer.isRefreshing = false
                }
            }

            repo.loadAbstractsHeader(forceReload) {
                // Nothing is rendered when the header data is null. Inside this block, Name,
                // Source and the other labels resolve against that data.
                it.data?.run {
                    val coAuthors = entry.tags?.run {
                        // Each tag's TagId is spread as varargs; with null tags, coAuthors stays
                        // null.
                        repo.getCoAuthorsByIds(*map { it.TagId }.toTypedArray())
                    }
                    val heading = entry.heading
                    val code = entry.code
                    // header label followed by the entry's value, for each field
                    val content = arrayOf(
                        Name, entry.headerName,
                        Source, entry.headerSource,
                        Date, entry.headerDate,
                        CoAuthor, entry.headerCoAuthor,
                        Theme, entry.headerTheme,
                        Tag, entry.headerTag,
                        Comment, entry.headerComment,
                        Text, entry.headerText,
                        AudioUrl, entry.audioUrl,
                        VideoUrl, entry.videoUrl,
                    )
                    // content alternates label and value. For example, index 0 is the Name label
                    // and index 1 is entry.headerName, so the ten fields make twenty elements.
                    HtmlBuilder().apply {
                        setHeading(heading)
                        setCode(code)
                        setCoAuthors(coAuthors)
                        setAuthor(repo.getType(entry.authorId)?.Comment)
                        setTheme(repo.getTheme(entry.themeId)?.Comment)
                        setFields(content)
                    }.build().run {
                        // With a null base URL, the built string is rendered as UTF-8 HTML, not
                        // loaded from a URL.
                        loadDataWithBaseURL(null, this, "text/html; charset=utf-8", "utf-8", null)
                    }
                }
            }
        }
    }

    override fun onActionSelected(view: View) { /*no-op*/ }
}
