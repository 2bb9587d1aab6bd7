package com.velnerio.telexo.ui

import com.velnerio.telexo.shared.ContactsApi
import com.velnerio.telexo.shared.ContactsStore

internal suspend fun addContact(email: String, displayName: String?,
                                company: String?, notes: String?) {
    // A failed add reaches the caller; the store refreshes only after a successful add.
    ContactsApi.add(email, displayName, company, notes)
    try {
        ContactsStore.refresh()
    } catch (_: Exception) {
    }
}
