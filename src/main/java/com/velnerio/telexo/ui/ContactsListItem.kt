/*
 * Draws one row of the contacts list for a given index, reading the contact from the shared items
 * list and writing it into the editing state when tapped. The row shows an avatar built from the
 * email, a one-line title, an optional subtitle and an inset divider below.
 */
package com.velnerio.telexo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnerio.telexo.shared.TelexoContact
import com.velnerio.telexo.ui.components.SenderAvatar
import com.velnerio.telexo.ui.theme.NebGray1
import com.velnerio.telexo.ui.theme.NebTextSecondary

/**
 * Row for one contact in the contacts list; tapping it opens the contact for editing.
 */
class ContactsListItem(
    private val items: List<TelexoContact>,
    private val editing: MutableState<TelexoContact?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items.get throws IndexOutOfBoundsException if index is outside items, so index must come
        // from this same list.
        val contact = items.get(index)
        // Keyed on contact, so the click lambda is rebuilt only when a different contact sits at
        // this index; it captures the contact itself, not the index.
        val onClick = remember(contact) { { editing.value = contact } }
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SenderAvatar(contact.email, 42.dp, 15.sp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the width left after the avatar and spacer, which is
            // what lets the ellipsis apply.
            Column(Modifier.weight(1f)) {
                Text(contact.displayName, fontSize = 16.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The email is only shown here when a name is displayed as the title
                val subtitle = listOfNotNull(
                    if (contact.name == null) null else contact.email,
                    contact.company?.takeIf { it.isNotBlank() }
                ).joinToString(" \u00b7 ")
                // With a name present and a blank company, the subtitle is just the email; with no
                // name and no usable company it is empty and no second line is drawn.
                if (subtitle.isNotEmpty()) {
                    Text(subtitle, color = NebTextSecondary, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
        // 70.dp is 16 (row padding) + 42 (avatar) + 12 (spacer), so the divider starts under the
        // text column.
        HorizontalDivider(Modifier.padding(start = 70.dp), color = NebGray1)
    }
}
