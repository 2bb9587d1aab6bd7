/*
 * Starts a view intent for the parsed URL; FLAG_ACTIVITY_NEW_TASK lets a context that is not an
 * activity start it.
 */
package com.velnerio.telexo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Ouvre l'adresse dans le navigateur. */
internal fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
