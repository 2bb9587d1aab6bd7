package com.velnerio.telexo.ui

import com.velnerio.telexo.shared.ContactsApi
import com.velnerio.telexo.shared.ContactsStore

internal suspend fun addContact(email: String, displayName: String?,
                                company: String?, notes: String?) {
    // Any failure returns silently; the store refreshes only after a successful add.
    try { ContactsApi.add(email, displayName, company, notes) }
    catch (_: Exception) { return }
    try {
        ContactsStore.refresh()
    } catch (_: Exception) {
    }
}
