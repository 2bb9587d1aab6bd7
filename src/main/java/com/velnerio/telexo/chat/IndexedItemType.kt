/*
 * Supplies a content-type lookup that returns null for every index.
 */
package com.velnerio.telexo.chat

internal fun indexedItemType(items: List<ChatMessage>): (Int) -> Any? = { i -> items[i]; null }
