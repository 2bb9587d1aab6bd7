/*
 * Disposal callback that destroys the WebView it is given.
 */
package com.velnerio.telexo.mail

import android.webkit.WebView

internal object MailBodyWebViewDisposer : (WebView) -> Unit {
    override fun invoke(view: WebView) { view.destroy() }
}
