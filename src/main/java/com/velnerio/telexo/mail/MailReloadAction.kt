/*
 * Wraps load in a no-argument callback that launches it on the given scope.
 */
package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MailReloadAction(
    private val scope: CoroutineScope,
    private val store: MailStore,
    private val folder: TelexoFolder,
    private val messages: MutableState<List<TelexoMessageSummary>>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The callback returns at once, and each call launches its own coroutine, so loads may
        // overlap.
        scope.launch { load(store, folder, messages, loading) }
    }
}
