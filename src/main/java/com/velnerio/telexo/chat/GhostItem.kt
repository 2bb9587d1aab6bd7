/*
 * Emits one lazy-list item for a preview text, spaced like a message that starts a new sender run.
 */
package com.velnerio.telexo.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** L'aperçu éphémère, précédé d'un espacement. */
@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.GhostItem(ghost: String) {
    // 10 dp matches the gap messageItem puts before the first bubble of a run.
    Spacer(Modifier.height(10.dp))
    PreviewBubble(ghost)
}
