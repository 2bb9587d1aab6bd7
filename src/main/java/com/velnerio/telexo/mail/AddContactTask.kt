/*
 * Adds a contact through ContactsApi and then reloads ContactsStore; the reload runs only if the
 * add call did not throw.
 */
package com.velnerio.telexo.mail

import androidx.compose.runtime.MutableState

import com.velnerio.telexo.shared.ContactsApi
import com.velnerio.telexo.shared.ContactsStore

internal suspend fun addContactTask(
    addr: String,
    name: String,
    busy: MutableState<Boolean>,
) {
    try {
        ContactsApi.add(addr, name, null, null)
        ContactsStore.refresh()
    } catch (e: Exception) {
        // Failures are ignored; the button simply becomes available again.
    } finally {
        // Runs on success or failure, so busy never stays true.
        busy.value = false
    }
}
