/*
 * Callback that opens a fixed product site address through openUrl with the given context.
 */
package com.velnerio.telexo.ui

import android.content.Context

internal class OpenTelexoSite(private val context: Context) : () -> Unit {
    override fun invoke() = openUrl(context, "https://product.example")
}
