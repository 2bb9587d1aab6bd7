/*
 * Sends a contact's edited fields to the API, then refreshes the contact store.
 */
package com.velnerio.telexo.ui

import com.velnerio.telexo.shared.ContactsApi
import com.velnerio.telexo.shared.ContactsStore
import com.velnerio.telexo.shared.TelexoContact

internal suspend fun updateContact(contact: TelexoContact,
                                   email: String, displayName: String?,
                                   company: String?, notes: String?) {
    ContactsApi.update(contact.id, email, displayName, company, notes)
    try {
        // Refresh errors are swallowed, so an update that succeeded still returns normally.
        ContactsStore.refresh()
    } catch (_: Exception) {
    }
}
