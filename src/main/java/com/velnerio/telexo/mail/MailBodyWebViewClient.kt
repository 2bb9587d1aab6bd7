/*
 * Sends each link the mail-body WebView tries to open to an external ACTION_VIEW activity instead
 * of loading it in the view.
 */
package com.velnerio.telexo.mail

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MailBodyWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        runCatching {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        }
        // Returning true stops the WebView from loading the URL itself, even when starting the
        // activity failed.
        return true
    }
}
