package com.velnerio.telexo.ui

import com.velnerio.telexo.shared.ContactsApi
import com.velnerio.telexo.shared.ContactsStore
import com.velnerio.telexo.shared.TelexoContact

internal suspend fun deleteContact(contact: TelexoContact) {
    // A failed delete reaches the caller, so it can tell whether deletion happened.
    ContactsApi.delete(contact.id)
    try {
        ContactsStore.refresh()
    } catch (_: Exception) {
    }
}
