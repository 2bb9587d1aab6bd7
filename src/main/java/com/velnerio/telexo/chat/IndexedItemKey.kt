/*
 * Turns an (index, message) key function into an index-only lookup over items.
 */
package com.velnerio.telexo.chat

internal fun indexedItemKey(
    items: List<ChatMessage>,
    key: (Int, ChatMessage) -> Any,
): (Int) -> Any = { i -> key(i, items[i]) }
