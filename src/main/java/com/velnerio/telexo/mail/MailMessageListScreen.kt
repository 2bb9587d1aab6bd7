/*
 * Shows one mail folder's message summaries as a scrollable list, where a left swipe sends a row
 * to Trash and a right swipe flips its read flag. The screen keeps the list and a loading flag in
 * two remembered MutableState objects, and it hands those same objects to load, trash and
 * toggleRead so that their writes land directly in what the screen draws. load fills the list when
 * the screen enters composition and again on each MailEvents change. trash and toggleRead change
 * the local list first and then send the API call in a coroutine, ignoring any failure, so a
 * failed call never rolls the list back. MessageListItem reads the newest summary and handlers
 * through rememberUpdatedState, so its single swipe callback never acts on stale data.
 */
package com.velnerio.telexo.mail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.telexo.ui.components.SenderAvatar
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebRed
import com.velnerio.telexo.ui.theme.NebTextSecondary
import com.velnerio.telexo.ui.theme.NebYellow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the folder's messages; on failure the current list is kept.
internal suspend fun load(
    store: MailStore,
    folder: TelexoFolder,
    messages: MutableState<List<TelexoMessageSummary>>,
    loading: MutableState<Boolean>,
) {
    // Without a current account nothing is fetched and neither state changes, the loading flag
    // included.
    val acct = store.current ?: return
    // Any exception assigns the old list back to itself, so the list shown is kept; on the first
    // load that list is still empty. The folder is sent by its name.
    messages.value = try { MailApi.messages(acct.id, folder = folder.name) } catch (e: Exception) { messages.value }
    // Cleared after success and after failure alike, so the spinner goes away either way.
    loading.value = false
}

// Local trash-on-swipe: remove the message from the local list immediately,
// then call the API in the background (permanent delete when already in Trash).
internal fun trash(
    store: MailStore,
    scope: CoroutineScope,
    messages: MutableState<List<TelexoMessageSummary>>,
    folder: TelexoFolder,
    msg: TelexoMessageSummary,
) {
    // With no current account the swipe changes nothing locally and sends nothing.
    val acct = store.current ?: return
    // Filters by id rather than by equality, so the row goes even if the passed summary is an
    // older copy with a different read flag; the other rows keep their order.
    messages.value = messages.value.filter { it.id != msg.id }
    scope.launch {
        // Failures are swallowed, so the row stays gone locally even if the server kept the
        // message; the next load, which replaces the list with server data, would show it again.
        try {
            // The check is an exact match on the name "Trash": a message already there is deleted
            // for good, and a message in any other folder is moved to Trash through update.
            if (folder.name == "Trash") {
                MailApi.delete(acct.id, msg.id)
            } else {
                MailApi.update(acct.id, msg.id, "Trash")
            }
        } catch (e: Exception) { /* optimistic */ }
    }
}

// Local toggle read/unread — patch the local list, then call the API.
internal fun toggleRead(
    store: MailStore,
    scope: CoroutineScope,
    messages: MutableState<List<TelexoMessageSummary>>,
    msg: TelexoMessageSummary,
) {
    val acct = store.current ?: return
    // Reads the row as it is now in the list (the swipe may hand an older copy); skips messages
    // no longer in the list, such as one just trashed, so no update is sent for them.
    val current = messages.value.firstOrNull { it.id == msg.id } ?: return
    // Only 1 counts as read, so any other stored value is treated as unread: read = 1 becomes 0,
    // while read = 0 or 2 becomes 1.
    val newRead = if (current.read == 1) 0 else 1
    // Rebuilds the list and copies only the matching row, so the other rows keep the same objects.
    messages.value = messages.value.map { if (it.id == msg.id) it.copy(read = newRead) else it }
    scope.launch {
        try {
            // The API takes a Boolean, so the stored 0 or 1 is converted here.
            MailApi.update(acct.id, msg.id, read = newRead != 0)
        } catch (e: Exception) { /* optimistic */ }
    }
}

@Composable
fun MailMessageListScreen(
    store: MailStore,
    folder: TelexoFolder,
    onBack: () -> Unit,
    onOpen: (TelexoMessageSummary) -> Unit,
    onCompose: () -> Unit
) {
    // The state objects themselves, not just their values, are kept so they can be handed to load,
    // trash and toggleRead.
    val messagesState = remember { mutableStateOf<List<TelexoMessageSummary>>(emptyList()) }
    val messages by messagesState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once per entry into composition and does not restart if store or
    // folder change while the screen stays.
    LaunchedEffect(Unit) { load(store, folder, messagesState, loadingState) }

    // Reload this folder's list whenever MailEvents reports a change.
    LaunchedEffect(Unit) {
        MailEvents.changed.collect(MailMessageListLoader(store, folder, messagesState, loadingState))
    }

    // The system back action calls the same onBack as the top bar.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NebBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        MailTopBar(title = folder.displayName, onBack = onBack) {
            IconButton(onClick = MailReloadAction(scope, store, folder, messagesState, loadingState)) {
                Icon(Icons.Filled.Refresh, "Actualiser")
            }
            IconButton(onClick = onCompose) { Icon(Icons.Filled.Create, "Nouveau") }
        }

        Box(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize()) {
                val itemContent = MessageItemContent(messages, store, folder, onOpen, scope, messagesState)
                // The item count comes from the list snapshot read in this composition; each slot
                // passes its LazyItemScope and index to the prebuilt item content.
                items(
                    messages.size,
                    key = ItemKeyAt(MessageIdKey, messages),
                    contentType = ContentTypeAt(NullContentType, messages),
                ) { index -> itemContent(this, index) }
            }

            when {
                // Loading is checked first, so the empty state appears only after a load has
                // finished with no messages; both draw over the list inside the Box.
                loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                messages.isEmpty() -> MailEmptyState(icon = Icons.Filled.Inbox, title = "Aucun message")
            }
        }
    }
}

@Composable
internal fun MessageListItem(
    store: MailStore,
    message: TelexoMessageSummary,
    folder: String,
    onOpen: () -> Unit,
    onTrash: (TelexoMessageSummary) -> Unit,
    onToggleRead: (TelexoMessageSummary) -> Unit
) {
    // The latest summary is read through this state, so a second swipe never acts on the summary
    // from the first composition, with a stale read flag.
    val updatedSummary by rememberUpdatedState(message)
    // The remembered onDismiss below reads these handlers, so a recomposed screen's newer lambdas
    // are used without rebuilding the callback.
    val updatedOnTrash by rememberUpdatedState(onTrash)
    val updatedOnToggleRead by rememberUpdatedState(onToggleRead)
    val scope = rememberCoroutineScope()
    // Remembered per item, so each row keeps its own swipe position.
    val dismissState = rememberSwipeToDismissBoxState()

    SwipeToDismissBox(
        state = dismissState,
        // Called once per swipe, when the row has settled on a side: a right swipe only toggles
        // read state, so the row is put back, while a left swipe lets the row leave, matching its
        // removal from the list. One lambda for the row's life: the box calls it again whenever it
        // changes while the row is still settled on a side.
        onDismiss = remember(dismissState) { { value: SwipeToDismissBoxValue ->
            if (value == SwipeToDismissBoxValue.EndToStart) updatedOnTrash(updatedSummary)
            else { updatedOnToggleRead(updatedSummary); scope.launch { dismissState.reset() } }
        } },
        backgroundContent = {
            val color = when (dismissState.dismissDirection) {
                // Red marks the trash direction and blue the read toggle; with no swipe under way
                // the background is transparent.
                SwipeToDismissBoxValue.EndToStart -> NebRed
                SwipeToDismissBoxValue.StartToEnd -> NebBlue
                else -> Color.Transparent
            }
            Row(
                Modifier.fillMaxSize().background(color).padding(horizontal = 20.dp),
                horizontalArrangement = if (dismissState.dismissDirection == SwipeToDismissBoxValue.StartToEnd)
                    Arrangement.Start else Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                when (dismissState.dismissDirection) {
                    SwipeToDismissBoxValue.EndToStart ->
                        Icon(Icons.Filled.Delete, "Corbeille", tint = Color.White)
                    // The icon names the action a right swipe will take: a read message offers
                    // "Non lu", and any other value offers "Lu".
                    SwipeToDismissBoxValue.StartToEnd -> Icon(
                        if (message.read == 1) Icons.Filled.MarkEmailUnread else Icons.Filled.MarkEmailRead,
                        if (message.read == 1) "Non lu" else "Lu",
                        tint = Color.White
                    )
                    else -> Unit
                }
            }
        }
    ) {
        // The row is drawn over the coloured background, which shows through only while the row is
        // dragged.
        MessageRow(store, message, folder, onOpen)
    }
}

@Composable
private fun MessageRow(store: MailStore, summary: TelexoMessageSummary, folderName: String, onOpen: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(NebBlack)
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // In the folder named exactly "Sent", the other party is the recipient, so the avatar and
        // the name both use to_addr.
        val senderAddr = if (folderName == "Sent") summary.to_addr else summary.from_addr
        SenderAvatar(senderAddr)
        Spacer(Modifier.width(11.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Every read value other than 1 gets the blue dot and the semibold name, matching
                // toggleRead's rule.
                if (summary.read != 1) {
                    Box(Modifier.size(9.dp).background(NebBlue, CircleShape))
                    Spacer(Modifier.width(7.dp))
                }
                Text(
                    text = if (folderName == "Sent") summary.to_addr ?: "" else summary.from_addr ?: "",
                    fontWeight = if (summary.read != 1) FontWeight.SemiBold else FontWeight.Normal,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                Text(MailDate.short(summary.received_at), color = NebTextSecondary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only when the list's folder name equals FOLDER_ALL does each row show a badge
                // for the folder its message came from.
                if (folderName == FOLDER_ALL) {
                    SourceBadge(store, summary.folder)
                    Spacer(Modifier.width(5.dp))
                }
                if (summary.starred == 1) {
                    Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(13.dp), tint = NebYellow)
                    Spacer(Modifier.width(5.dp))
                }
                if (summary.has_attachments == 1) {
                    Icon(Icons.Filled.AttachFile, contentDescription = null, modifier = Modifier.size(13.dp), tint = NebTextSecondary)
                    Spacer(Modifier.width(5.dp))
                }
                // The subject text comes from the store, which receives the whole summary.
                Text(store.subject(summary), color = NebTextSecondary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun SourceBadge(store: MailStore, folder: String?) {
    // A non-null id means the folder belongs to an external account; null means the message comes
    // from the Telexo account itself.
    val extId = extIdOfFolder(folder)
    // Three outcomes: the matching external account's email, "Externe" when the id matches no
    // entry in store.externals, or "Telexo" when there is no id at all.
    val label = if (extId != null) store.externals.firstOrNull { it.id == extId }?.email ?: "Externe" else "Telexo"

    // The width is capped at 150 dp, so a long address is cut with an ellipsis instead of pushing
    // the subject out of the row.
    Text(
        text = label,
        color = NebBlue,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .widthIn(max = 150.dp)
            .background(NebBlue.copy(alpha = 0.16f), RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp)
    )
}
