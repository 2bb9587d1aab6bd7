package com.velnerio.telexo.ui

/**
 * Default content type for items in the contacts list: none.
 */
object ContactsListDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Every item shares the null content type, so any row can be reused.
     */
    override fun invoke(item: Any?): Nothing? = null
}
