/*
 * Builds a transparent WebView for mail bodies with JavaScript, file access, content access and
 * DOM storage turned off, and hands link navigation to MailBodyWebViewClient.
 */
package com.velnerio.telexo.mail

import android.content.Context
import android.webkit.WebView

internal object MailBodyWebViewFactory : (Context) -> WebView {
    override fun invoke(ctx: Context): WebView = WebView(ctx).apply {
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        settings.javaScriptEnabled = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.domStorageEnabled = false
        webViewClient = MailBodyWebViewClient()
    }
}
