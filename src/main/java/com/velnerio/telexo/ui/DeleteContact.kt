package com.velnerio.telexo.ui

import com.velnerio.telexo.shared.ContactsApi
import com.velnerio.telexo.shared.ContactsStore
import com.velnerio.telexo.shared.TelexoContact

internal suspend fun deleteContact(contact: TelexoContact) {
    // Failures return silently, so callers cannot tell whether deletion happened.
    try { ContactsApi.delete(contact.id) }
    catch (_: Exception) { return }
    try {
        ContactsStore.refresh()
    } catch (_: Exception) {
    }
}
