/*
 * Renders one mail search hit in a lazy list. It looks up the entry by index, draws it with
 * MailHitRow followed by a divider, and on click stores the entry's summary in the caller's
 * openMail state.
 */
package com.velnerio.telexo.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnerio.telexo.mail.TelexoMessageSummary
import com.velnerio.telexo.ui.theme.NebGray2

// Row content for a mail hit, followed by a divider; a click opens the mail.
internal class MailHitItem {
    private val items: List<SearchStore.Entry>
    /**
     * This holds the caller's state object, so a write here is seen by everything reading it.
     */
    private val openMail: MutableState<TelexoMessageSummary?>

    constructor(items: List<SearchStore.Entry>, openMail: MutableState<TelexoMessageSummary?>) {
        this.items = items
        this.openMail = openMail
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list; an index outside items throws, so items must be the list
        // the item count was taken from.
        val entry = this.items[index]
        MailHitRow(
            entry,
            {
                // Every mail hit opens on click, with no null check, unlike telex hits.
                entry.toSummary().let {
                    // Writing the shared state is the whole open action here.
                    this.openMail.value = it
                }
            },
        )
        // Uses the same divider as telex rows, so both groups look alike.
        HorizontalDivider(color = NebGray2.copy(alpha = 0.4f))
    }
}
