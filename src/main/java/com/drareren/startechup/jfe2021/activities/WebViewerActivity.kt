/*
 * Shows the web page whose address arrives in the intent extra "key-url" inside the app's shell
 * layout. onCreate turns the refresh spinner on, configures the WebView and starts the first load.
 * The WebClient subclass turns the spinner off whenever a page finishes, so pulling to refresh,
 * which reloads the same URL, follows the same cycle.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.core.WebClient
import com.drareren.startechup.jfe2021.databinding.ActivityWebViewBinding
import com.drareren.startechup.jfe2021.services.sync.SyncType
import java.lang.ref.WeakReference

class WebViewerActivity: BaseShellActivity() {

    lateinit var binding: ActivityWebViewBinding

    /**
     * This screen has no shell actions, so selections are ignored.
     */
    override fun onActionSelected(view: View) {

    }

    override val screenType: ViewMode
        get() = ViewMode.VIEWER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Passes the activity's title to the shell's repo.
        repo.submitTitle(title as String)

        val url = intent.extras?.getString("key-url")
        // The spinner is shown before the first load and cleared in onPageFinished.
        binding.swipeRefreshWebViewer.isRefreshing = true
        binding.swipeRefreshWebViewer.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                binding.webView.loadUrl(url.toString())
            }

        })
        // With the wide viewport and overview mode set below, the page starts zoomed out to fit
        // its width.
        binding.webView.setInitialScale(1)
        binding.webView.settings.builtInZoomControls = true
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.loadWithOverviewMode = true

        // The activity is passed as a WeakReference so the client does not keep it alive.
        binding.webView.webViewClient  = object : WebClient(WeakReference(this)) {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.swipeRefreshWebViewer.isRefreshing = false
            }
        }
        binding.webView.loadUrl(url.toString())
    }

    /**
     * Returning null asks the shell for no sync work on this screen.
     */
    override fun getSyncTasks(): Array<SyncType>? = null

    /**
     * Views are set up in onCreate, so there is nothing to do here.
     */
    override fun onInitView(savedInstanceState: Bundle?, intent: Intent) {}
}
