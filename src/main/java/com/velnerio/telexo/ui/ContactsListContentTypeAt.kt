package com.velnerio.telexo.ui

import com.velnerio.telexo.shared.TelexoContact

/**
 * Maps an index in the contacts list to the content type of the contact at that index.
 */
class ContactsListContentTypeAt(
    private val contentType: Function1<TelexoContact, Any?>,
    private val items: List<TelexoContact>
) : Function1<Int, Any?> {
    /**
     * As in ContactsListKeyAt, an index outside items throws an IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
