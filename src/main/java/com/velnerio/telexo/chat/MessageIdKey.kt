/*
 * Key function for indexedItemKey that ignores the index and returns the message id.
 */
package com.velnerio.telexo.chat

internal val MessageIdKey = { _: Int, m: ChatMessage -> m.id }
