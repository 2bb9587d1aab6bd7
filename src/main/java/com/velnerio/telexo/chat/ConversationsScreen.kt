/*
 * Renders the chat conversation list from a ChatStore: a header with the current account, an
 * offline hint and search, refresh and new-conversation buttons, then a body that shows a spinner,
 * one of two empty states, or the conversation rows. Rows and the new-conversation dialog both end
 * in store.openThread, launched in the screen's coroutine scope so taps return at once. Switching
 * accounts goes through store.mail.select and then store.onAccountChanged, in that order, inside
 * one coroutine. Everything displayed is read from store state on each recomposition; the only
 * local state is which dialog or menu is open and the dialog's typed address.
 */
package com.velnerio.telexo.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnerio.telexo.mail.MailDate
import com.velnerio.telexo.mail.MailEmptyState
import com.velnerio.telexo.shared.ContactsStore
import com.velnerio.telexo.ui.components.SenderAvatar
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebGreen
import com.velnerio.telexo.ui.theme.NebTextSecondary
import com.velnerio.telexo.ui.theme.NebTextTertiary

import kotlinx.coroutines.launch

/**
 * Liste des conversations.
 */
@Composable
fun ConversationsScreen(store: ChatStore, onSearch: () -> Unit = {}) {
    // Jobs launched here are tied to this composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Drives the dialog shown at the end of this function; it is set true by the edit button and
    // cleared by either dialog outcome.
    var newDialog by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(NebBlack)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                Text("Conversations", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                AccountLine(store)
            }
            // The hint is suppressed while loading, so a slow first sync shows only the spinner,
            // not "hors ligne", even though store.wsUp is still false.
            if (!store.wsUp && !store.loading) {
                Text("hors ligne", color = NebTextTertiary, fontSize = 12.sp)
            }
            IconButton(onClick = onSearch) {
                Icon(Icons.Filled.Search, "Recherche")
            }
            IconButton(onClick = { scope.launch { store.refreshConversations() } }) {
                Icon(Icons.Filled.Refresh, "Synchroniser")
            }
            IconButton(onClick = { newDialog = true }) {
                Icon(Icons.Filled.Edit, "Nouvelle conversation")
            }
        }

        Box(Modifier.fillMaxSize()) {
            // Order decides which state wins: with no accounts and no conversations, the account
            // message is shown, and while loading neither empty state is shown.
            when {
                store.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                store.mail.accounts.isEmpty() -> MailEmptyState(
                    Icons.Outlined.ChatBubbleOutline,
                    "Aucun compte Telexo",
                    "Créez votre adresse @courrier.example sur courrier.example/mail.",
                )
                store.conversations.isEmpty() -> MailEmptyState(
                    Icons.Outlined.ChatBubbleOutline,
                    "Aucune conversation",
                    "Envoyez votre premier telex : il arrive en instantané chez les comptes Telexo, en email partout ailleurs.",
                )
                else -> LazyColumn(contentPadding = PaddingValues(bottom = 12.dp)) {
                    // Keys must be unique in a LazyColumn, and Compose throws on a duplicate, so
                    // two conversations must never share a contact.
                    items(store.conversations, key = { it.contact }) { c ->
                        ConversationRow(store, c) {
                            // The previous thread is closed before the new one opens; openThread
                            // loads it, then marks it read. The tap handler itself returns without
                            // waiting for either.
                            store.closeThread()
                            scope.launch {
                                store.openThread(c.contact)
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column because AlertDialog draws in its own window, so its
    // position in the tree does not affect layout.
    if (newDialog) {
        NewConversationDialog(
            onDismiss = { newDialog = false },
            onValidate = { addr ->
                newDialog = false
                scope.launch { store.openThread(addr) }
            },
        )
    }
}

@Composable
private fun AccountLine(store: ChatStore) {
    val accounts = store.mail.accounts
    // With no current account nothing is drawn, even if the account list is non-empty.
    val current = store.mail.current ?: return
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // Zero or one account gives plain text with no menu, since there is nothing to switch to.
    if (accounts.size <= 1) {
        Text(current.email, color = NebTextSecondary, fontSize = 13.sp)
    } else {
        Box {
            Row(
                Modifier.clickable { open = true },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(current.email, color = NebTextSecondary, fontSize = 13.sp)
                Icon(
                    Icons.Filled.ArrowDropDown, "Changer de compte",
                    Modifier.size(18.dp), tint = NebTextSecondary,
                )
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                accounts.forEach { a ->
                    DropdownMenuItem(
                        text = { Text(a.email) },
                        onClick = {
                            open = false
                            if (a.email != current.email) {
                                // Both calls run sequentially in one coroutine, so
                                // onAccountChanged sees the newly selected account; picking the
                                // account already shown does nothing.
                                scope.launch { store.mail.select(a); store.onAccountChanged() }
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun ConversationRow(store: ChatStore, c: ChatConversation, onClick: () -> Unit) {
    val last = c.last
    // A typing contact overrides the last-message preview, so the row shows "Écrit…" in blue until
    // typing stops.
    val typing = store.isTyping(c.contact)
    val preview = when {
        typing -> "Écrit…"
        // The body is cut to 120 characters before the prefix is added, so a sent message previews
        // as at most 127 characters; the Text ellipsis then trims it further to one line.
        last != null -> (if (last.isMine) "Vous : " else "") + store.bodyText(last).take(120)
        else -> ""
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            SenderAvatar(c.contact, size = 46.dp, fontSize = 16.sp)
            // The green dot appears only for internal conversations whose contact store.isOnline
            // reports; other conversations never show presence.
            if (c.internal && store.isOnline(c.contact)) {
                Box(
                    Modifier.align(Alignment.BottomEnd).offset(1.dp, 1.dp).size(13.dp)
                        .background(NebGreen, CircleShape)
                        .border(2.dp, NebBlack, CircleShape),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink and ellipsize without taking
                // spare room, so the weighted Spacer below absorbs the leftover width and pushes
                // the date to the right edge.
                Text(
                    contactDisplayName(c.contact),
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 16.sp,
                    fontWeight = if (c.unread > 0) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge sits right after the name, before the flexible spacer, so it stays
                // next to the name rather than next to the date.
                if (c.bot) { Spacer(Modifier.width(6.dp)); BotBadge() }
                Spacer(Modifier.weight(1f))
                Text(MailDate.short(last?.received_at), color = NebTextTertiary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    preview,
                    modifier = Modifier.weight(1f),
                    color = if (typing) NebBlue else NebTextSecondary,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Zero or negative counts show no badge.
                if (c.unread > 0) {
                    Spacer(Modifier.width(8.dp))
                    // Counts are capped for width: 99 shows "99", 150 shows "99+".
                    Text(
                        if (c.unread > 99) "99+" else c.unread.toString(),
                        modifier = Modifier.background(NebBlue, CircleShape)
                            .padding(horizontal = 7.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * Public so other screens can show the same marker; here it follows bot conversation names.
 */
@Composable
fun BotBadge() {
    Text(
        "BOT",
        modifier = Modifier.background(
            NebBlue.copy(alpha = 0.16f), RoundedCornerShape(5.dp)
        ).padding(horizontal = 5.dp, vertical = 1.dp),
        color = NebBlue,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
    )
}

@Composable
private fun NewConversationDialog(onDismiss: () -> Unit, onValidate: (String) -> Unit) {
    // Starts empty each time the dialog opens, because the dialog leaves composition when closed.
    var addr by remember { mutableStateOf("") }
    val valid = addr.contains("@") && addr.contains(".")
    val suggestions = ContactsStore.suggest(addr).filter { it.email != addr.lowercase() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onValidate(addr.trim()) }, enabled = valid) {
                Text("Ouvrir")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = { Text("Nouvelle conversation") },
        text = {
            Column {
                Text(
                    "Adresse @courrier.example = instantané et chiffré. " +
                        "Autre adresse = part en email.",
                    color = NebTextSecondary,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = addr,
                    onValueChange = { addr = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Adresse") },
                    singleLine = true,
                )
                // Tapping a suggestion copies its email into the field, after which the filter
                // above removes that suggestion from the list.
                suggestions.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { addr = c.email }
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // The name line is shown only when a name exists and is not blank;
                            // otherwise the row shows the email alone.
                            c.name?.let { if (it.isNotBlank())
                                Text(it, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                            }
                            Text(c.email, color = NebTextSecondary, fontSize = 13.sp, maxLines = 1)
                        }
                    }
                }
            }
        },
    )
}
