/*
 * Shows a PDF item passed in the intent, downloading it into a cache file first when needed.
 * onCreate reads the DocumentItem under "key-doc", and loadDocument resolves its cache file. If
 * the cached copy's lastModified equals remoteDate, it is rendered at once; otherwise a
 * DownloadTask is started. The download callback shows progress and, on completion with no error
 * and an existing file, records the date through repo and renders the file. Any running task is
 * cancelled in onDestroy.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.repository.local.model.DocumentItem
import com.drareren.startechup.jfe2021.databinding.ActivityDocumentBinding
import com.drareren.startechup.jfe2021.download.DownloadCallback
import com.drareren.startechup.jfe2021.download.DownloadTask
import com.drareren.startechup.jfe2021.device.BitmapLoader
import com.drareren.startechup.jfe2021.services.sync.SyncType
import java.io.File
import java.lang.ref.WeakReference

class DocumentActivity : BaseShellActivity() {
    private lateinit var binding: ActivityDocumentBinding
    private var downloadTask: DownloadTask? = null
    private var document: DocumentItem? = null
    private var file: File? = null

    override val screenType = ViewMode.VIEWER
    override fun getSyncTasks(): Array<SyncType>? = null

    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityDocumentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repo.submitTitle(title as String)
        setBrightness()

        // A missing extra leaves document null, and the file name then falls back to an empty
        // string.
        document = intent.extras?.getParcelable("key-doc")
        loadDocument(document)
    }

    private fun startDownload() {
        // No download without a cache file to write to.
        if (file != null) {
            // The task reaches the activity only through a weak reference.
            downloadTask = DownloadTask(WeakReference(this), document?.fileName?: "", createDownloadListener())
            downloadTask?.execute(document?.fileUrl?: "")
        }
    }

    private fun createDownloadListener(): DownloadCallback {
        return object : DownloadCallback {
            override fun onStart() {
                binding.linearDownloadProgress.visibility = View.VISIBLE
            }

            override fun onProgress(progress: Int) {
                binding.progressBarDownload.setProgress(progress)
            }

            override fun onComplete(error: String?) {
                binding.linearDownloadProgress.visibility = View.GONE
                // A null error is taken as the finish signal; the PDF is then read from the cached
                // file.
                if (error == null) {
                    file?.let {
                        if (it.exists()) {
                            // Stores the item's lastModified under its documentId through repo
                            // before the file is rendered.
                            saveDocumentDate()
                            showPdf(it)
                        }
                    }
                }
            }
        }
    }

    private fun loadDocument(document: DocumentItem?) {
        file = getDocumentFile(document?.fileName ?: "")
        // If no cache file can be resolved, nothing is shown and no download starts.
        file?.let {
            val message = if (it.exists()) {
                // Cached copy is still current
                if (document?.lastModified.equals(document?.remoteDate)) {
                    showPdf(it)
                    // Returning here skips the progress message and the download.
                    return
                }
                "Updating file ..."
            } else {
                "Downloding file ..."
            }

            binding.textViewDownloadTitle.text = message
            startDownload()
        }
    }

    private fun showPdf(file: File) {
        // Opens at page 0 with vertical swiping, double-tap enabled, annotations hidden and no
        // password or scroll handle.
        binding.pdfView.fromFile(file)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .defaultPage(0)
            .enableAnnotationRendering(false)
            .password(null)
            .scrollHandle(null)
            .load()
    }

    private fun saveDocumentDate() {
        document?.let {
            repo.updateDocumentDate(it.documentId ?: "", it.lastModified ?: "")
        }
    }

    private fun setBrightness() {
        val lp = window.attributes
        // This sets 0.8 of full brightness for this window only.
        lp.screenBrightness = 0.8F
        window.attributes = lp
    }

    private fun getDocumentFile(name: String): File? {
        return BitmapLoader.getCachedFile(WeakReference<Context>(this), "documents" + File.separator + name)
    }

    override fun onActionSelected(actionView: View) {

    }

    override fun onDestroy() {
        // downloadTask is null when no download was started; cancel(true) allows the running task
        // to be interrupted.
        downloadTask?.cancel(true)
        super.onDestroy()
    }

}
