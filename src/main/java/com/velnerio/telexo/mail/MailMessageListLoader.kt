/*
 * Flow collector that, on every emission, calls load with the store, folder, message-list state
 * and loading flag it was built with.
 */
package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class MailMessageListLoader(
    private val store: MailStore,
    private val folder: TelexoFolder,
    private val messages: MutableState<List<TelexoMessageSummary>>,
    private val loading: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        load(store, folder, messages, loading)
    }
}
