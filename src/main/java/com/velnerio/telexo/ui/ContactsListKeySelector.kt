package com.velnerio.telexo.ui

import com.velnerio.telexo.shared.TelexoContact

/**
 * Key for items in the contacts list: the contact's id.
 */
object ContactsListKeySelector : Function1<TelexoContact, Any> {
    /**
     * Lazy list keys must be unique, so contact ids must not repeat.
     */
    override fun invoke(contact: TelexoContact): Any = contact.id
}
