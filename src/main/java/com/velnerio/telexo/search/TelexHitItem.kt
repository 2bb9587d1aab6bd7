/*
 * Renders one telex search hit. It fetches the entry at the lazy list index, draws it with
 * TelexHitRow followed by a divider, and on click passes the entry's conversation key to
 * onOpenConversation.
 */
package com.velnerio.telexo.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.velnerio.telexo.ui.theme.NebGray2

// Row content for a telex hit, followed by a divider.
internal class TelexHitItem {
    private val items: List<SearchStore.Entry>
    private val onOpenConversation: Function1<String, Unit>

    constructor(items: List<SearchStore.Entry>, onOpenConversation: Function1<String, Unit>) {
        this.items = items
        this.onOpenConversation = onOpenConversation
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so items must be the list the lazy list counted.
        val entry = this.items[index]
        TelexHitRow(
            entry,
            {
                // A hit without a conversation key does nothing when clicked.
                entry.convKey?.let {
                    this.onOpenConversation(it)
                }
            },
        )
        // The divider follows every row, the last one included, drawn in NebGray2 at 40% alpha.
        HorizontalDivider(color = NebGray2.copy(alpha = 0.4f))
    }
}
