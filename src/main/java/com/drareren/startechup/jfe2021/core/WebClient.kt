/*
 * Steers link loads by scheme: returning false lets the WebView load http and https itself, and
 * any other scheme becomes an ACTION_VIEW intent.
 */
package com.drareren.startechup.jfe2021.core

import android.app.Activity
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.ref.WeakReference

/** Web pages open in the WebView itself; other links (mailto:, tel:) go to the app that handles them. */
open class WebClient(private val activity: WeakReference<Activity>) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if (url.scheme == "http" || url.scheme == "https") {
            return false
        }
        // Returns true even after the activity is gone, so the link is then dropped.
        activity.get()?.startActivity(Intent(Intent.ACTION_VIEW, url))
        return true
    }
}
