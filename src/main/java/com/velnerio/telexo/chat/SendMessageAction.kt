package com.velnerio.telexo.chat

/**
 * Envoi d'un message vers le contact.
 * Échec → on récupère le texte dans le compositeur.
 */
internal suspend fun sendMessage(
    store: ChatStore,
    contact: String,
    text: String,
    setSendError: (String?) -> Unit,
    setDraft: (String) -> Unit,
    setSending: (Boolean) -> Unit,
) {
    try {
        store.deliver(contact, text)
    } catch (e: Exception) {
        setSendError("Échec : ${e.message}")
        // On failure the unsent text goes back into the draft for another try.
        setDraft(text)
    } finally {
        // Runs after success or failure, so the sending flag is always cleared.
        setSending(false)
    }
}
