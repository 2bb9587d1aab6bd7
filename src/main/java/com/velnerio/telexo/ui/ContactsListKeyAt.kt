package com.velnerio.telexo.ui

import com.velnerio.telexo.shared.TelexoContact

/**
 * Maps an index in the contacts list to the key of the contact at that index.
 */
class ContactsListKeyAt(
    private val key: Function1<TelexoContact, Any>,
    private val items: List<TelexoContact>
) : Function1<Int, Any> {
    /**
     * An index outside items throws, so indexes must stay below items.size.
     */
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
