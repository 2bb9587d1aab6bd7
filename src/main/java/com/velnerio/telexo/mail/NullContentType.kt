/*
 * Content-type function that returns null for any item.
 */
package com.velnerio.telexo.mail

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
