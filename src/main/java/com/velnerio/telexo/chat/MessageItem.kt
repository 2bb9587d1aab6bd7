/*
 * Builds the lazy-list renderer for chat messages, drawing each bubble from items after a spacer
 * sized by whether the sender side changed.
 */
package com.velnerio.telexo.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The previous message comes from messages, not items, so both lists must share indexing; index 0
 * gets null from getOrNull(-1) and always takes the 10 dp gap.
 */
internal fun messageItem(
    items: List<ChatMessage>,
    messages: List<ChatMessage>,
    store: ChatStore,
): @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit = { i ->
    val m = items[i]
    val prev = messages.getOrNull(i - 1)
    val isFirstInGroup = prev == null || prev.isMine != m.isMine
    // Compact à l'intérieur d'une série (même expéditeur), espacé quand ça change.
    Spacer(Modifier.height(if (isFirstInGroup) 10.dp else 2.dp))
    MessageBubble(store, m)
}
