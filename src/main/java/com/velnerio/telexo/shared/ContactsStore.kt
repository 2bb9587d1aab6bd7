/*
 * Keeps one app-wide contact list, loaded through ContactsApi by refresh, and answers lookups by
 * e-mail and typeahead queries. The list sits in Compose state so readers recompose when it
 * changes, while a separate lowercase e-mail index backs find and nameOf.
 */
package com.velnerio.telexo.shared

import androidx.compose.runtime.mutableStateOf

/** Carnet d'adresses partagé (app-wide) pour résoudre les e-mails en noms. */
object ContactsStore {
    private val contactsState = mutableStateOf<List<TelexoContact>>(emptyList())
    val contacts: List<TelexoContact> get() = contactsState.value
    /**
     * Keyed by lowercased e-mail; when two contacts share an address, the later one wins.
     */
    private var byEmail: Map<String, TelexoContact> = emptyMap()

    private fun setContacts(list: List<TelexoContact>) { contactsState.value = list }

    suspend fun refresh() {
        // A failed fetch returns early, keeping the previous list and index.
        val fresh = try { ContactsApi.list() } catch (_: Exception) { return }
        try {
            setContacts(fresh)
            byEmail = fresh.associateBy { it.email.lowercase() }
        } catch (_: Exception) { }
    }

    /**
     * Trims and lowercases the address to match the index keys.
     */
    fun find(addr: String?): TelexoContact? = addr?.trim()?.lowercase()?.let { byEmail[it] }

    fun nameOf(addr: String?): String? = find(addr)?.name?.takeIf { it.isNotBlank() }

    /** Suggestions pour la frappe (e-mail ou nom contient l'entrée), max [limit]. */
    fun suggest(query: String, limit: Int = 5): List<TelexoContact> {
        val q = query.trim().lowercase()
        // A query shorter than two characters, after trimming, gives no suggestions.
        if (q.length < 2) return emptyList()
        return contacts.filter {
            it.email.lowercase().contains(q) || (it.name?.lowercase()?.contains(q) == true)
        }.take(limit)
    }

    fun clear() { setContacts(emptyList()); byEmail = emptyMap() }
}
