package com.velnerio.telexo.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Envoi d'un message vers le contact.
 * Échec → on récupère le texte dans le compositeur.
 */
private fun sendMessage(
    store: ChatStore,
    scope: CoroutineScope,
    contact: String,
    text: String,
    sendError: MutableState<String?>,
    sending: MutableState<Boolean>,
    draft: MutableState<String>,
) {
    scope.launch {
        try {
            store.deliver(contact, text)
        } catch (e: Exception) {
            sendError.value = "Échec : ${e.message}"
            // On failure the unsent text goes back into the draft for another try.
            draft.value = text
        } finally {
            // Runs after success or failure, so the sending flag is always cleared.
            sending.value = false
        }
    }
}
