/*
 * Callback that opens a fixed portal address through openUrl with the given context.
 */
package com.velnerio.telexo.ui

import android.content.Context

internal class OpenMyVelnerioSite(private val context: Context) : () -> Unit {
    override fun invoke() = openUrl(context, "https://portal.example")
}
