/*
 * A content type function that ignores its argument and always returns null.
 */
package com.velnerio.telexo.search

// Default content type: none.
internal object SearchHitDefaultContentType : Function1<Any?, Void?> {

    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Void? {
        return null
    }
}
