/*
 * Turns a per-message key function into a lookup by list index.
 */
package com.velnerio.telexo.mail

internal class ItemKeyAt(
    private val key: (TelexoMessageSummary) -> String,
    private val items: List<TelexoMessageSummary>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
