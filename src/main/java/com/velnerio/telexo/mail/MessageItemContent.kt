/*
 * Renders one row of a lazy message list: the message at the given index, then a divider. The
 * row's callbacks capture that message. Opening goes to onOpen, while trashing and toggling read
 * are passed to helpers along with the store, scope and shared message-list state.
 */
package com.velnerio.telexo.mail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnerio.telexo.ui.theme.NebGray2
import kotlinx.coroutines.CoroutineScope

internal class MessageItemContent(
    private val items: List<TelexoMessageSummary>,
    private val store: MailStore,
    private val folder: TelexoFolder,
    private val onOpen: (TelexoMessageSummary) -> Unit,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<TelexoMessageSummary>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Indexes into items directly, so index must be below its size.
        val message = items[index]
        MessageListItem(
            store = store,
            message = message,
            folder = folder.name,
            onOpen = { onOpen(message) },
            onTrash = { trash(store, scope, messages, folder, message) },
            onToggleRead = { toggleRead(store, scope, messages, message) },
        )
        // A half-alpha divider follows every row, including the last.
        HorizontalDivider(color = NebGray2.copy(alpha = 0.5f))
    }
}
