/*
 * Turns a per-message content-type function into a lookup by list index.
 */
package com.velnerio.telexo.mail

internal class ContentTypeAt(
    private val contentType: (TelexoMessageSummary) -> Any?,
    private val items: List<TelexoMessageSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
