/*
 * Callback that opens the fixed privacy policy address through openUrl with the given context.
 */
package com.velnerio.telexo.ui

import android.content.Context

internal class OpenPrivacyPolicy(private val context: Context) : () -> Unit {
    override fun invoke() = openUrl(context, "https://legal.example/privacy")
}
