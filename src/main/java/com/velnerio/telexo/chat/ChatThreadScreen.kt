/*
 * Renders one open chat thread from a ChatStore: a header with the contact's identity and status,
 * the scrolling history with an optional live bot preview, an error line and a composer. The store
 * supplies the open contact, thread, conversations, typing deadlines, preview text, receipts and
 * socket, and the screen reads them again on each recomposition. Only UI state is kept locally:
 * the draft, the sending flag, the error, the typing throttle and a one-second clock. Sending
 * clears the draft and passes the body to sendMessage in a coroutine, along with setters for the
 * error, the draft and the sending state. MessageBubble draws one message with its meta row, and
 * PreviewBubble draws in-progress bot text with a blinking caret.
 */
package com.velnerio.telexo.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.telexo.mail.MailDate
import com.velnerio.telexo.ui.components.SenderAvatar
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebGray1
import com.velnerio.telexo.ui.theme.NebGray2
import com.velnerio.telexo.ui.theme.NebGreen
import com.velnerio.telexo.ui.theme.NebRed
import com.velnerio.telexo.ui.theme.NebTextTertiary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Conversation ouverte : bulles (les siennes à droite, en bleu), méta
 * (heure, pièce jointe, badge chiffrement), accusés ✓/✓✓ et composeur.
 * Chiffré de bout en bout entre adresses internes, sinon email classique.
 */
@Composable
fun ChatThreadScreen(store: ChatStore) {
    // With no open contact the screen composes nothing and returns before any local state is
    // remembered.
    val contact = store.openContact ?: return
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }
    var lastTypingSent by remember { mutableStateOf(0L) }

    val thread = store.thread
    // The loaded thread's flag wins; while no thread is loaded, the address check alone chooses
    // between end-to-end mode and plain email mode.
    val internal = thread?.internal ?: isTelexoAddress(contact)
    val convo = store.conversations.find { it.contact == contact }
    // Falls back from the thread to the matching conversation entry, then to false, so the bot
    // badge can appear before the thread has loaded.
    val bot = thread?.bot ?: convo?.bot ?: false

    // Retour système : ferme le fil.
    BackHandler { store.closeThread() }

    // Tictac d'une seconde : fait expirer l'indicateur « écrit ».
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Runs for as long as the screen is composed and is cancelled with it; each tick writes now,
    // which recomposes the screen and re-evaluates isTyping.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }

    // A contact with no deadline counts as 0 and so is never typing. Example: a deadline of 10_500
    // ms is still ahead at a tick of 10_000 and has passed at 11_000, so the label can outlive its
    // deadline by up to one tick.
    val isTyping = (store.typingUntil[contact] ?: 0L) > now

    val messages = thread?.messages ?: emptyList()
    val preview = store.previewText[contact]

    // Suit le bas (dernier message) à l'arrivée d'un nouveau message OU d'un
    // fragment d'aperçu (le +1 = slot d'aperçu).
    val targetIndex = messages.lastIndex + (if (preview != null) 1 else 0)
    // Keyed on the message count and the preview text, so a new message or each new preview
    // fragment restarts the scroll; the bottom spacer is never counted. Example: three messages
    // plus a preview give 2 + 1 = 3, the preview slot; no messages and no preview give -1, and
    // nothing scrolls.
    LaunchedEffect(messages.size, preview) {
        if (targetIndex >= 0) {
            listState.animateScrollToItem(targetIndex)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NebBlack)
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding(),
    ) {
        // ── Barre du haut : retour · avatar · identité ────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same action as the system back handler above.
            IconButton(onClick = { store.closeThread() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
            }
            SenderAvatar(raw = contact, size = 34.dp, fontSize = 13.sp)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f).padding(vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        contactDisplayName(contact),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    if (bot) {
                        Spacer(Modifier.width(6.dp))
                        BotBadge()
                    }
                }
                when {
                    // The order matters: the typing label hides the online state, and presence is
                    // only checked for internal contacts.
                    isTyping ->
                        Text("Écrit…", fontSize = 12.sp, color = NebBlue)
                    internal && store.isOnline(contact) ->
                        Text("En ligne", fontSize = 12.sp, color = NebGreen)
                    internal ->
                        Text(contact, fontSize = 12.sp, color = NebTextTertiary)
                    else ->
                        Text("Contact email", fontSize = 12.sp, color = NebTextTertiary)
                }
            }
        }

        // ── Historique ────────────────────────────────────────────────────
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The spinner only replaces an empty history; a reload with messages already
                // present keeps the list visible.
                store.threadLoading && messages.isEmpty() -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                // An empty thread that has a preview still falls through to the list, so the
                // preview can show.
                messages.isEmpty() && preview == null -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center).padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            if (internal) {
                                "Chiffré de bout en bout : seuls vous deux pouvez lire ce fil."
                            } else {
                                "Vos messages partiront en email classique."
                            },
                            color = NebTextTertiary,
                            fontSize = 13.sp,
                        )
                    }
                }
                else -> {
                    // Shares listState with the scroll effect above, which is what lets that
                    // effect move this list.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        // LazyColumn rejects duplicate keys, so MessageIdKey must differ for every
                        // message and never equal "bot-preview" or "bottom-spacer".
                        items(
                            messages.size,
                            key = indexedItemKey(messages, MessageIdKey),
                            contentType = indexedItemType(messages),
                            itemContent = messageItem(messages, messages, store),
                        )
                        // Aperçu d'un bot en train d'écrire.
                        if (preview != null) {
                            // Added after all messages, at the index the scroll effect computes
                            // for the preview.
                            item(key = "bot-preview") {
                                GhostItem(preview)
                            }
                        }
                        // Espace en bas de liste.
                        item(key = "bottom-spacer") {
                            // The last item, left out of targetIndex so that automatic scrolling
                            // aims at content rather than at this padding.
                            Spacer(Modifier.height(34.dp))
                        }
                    }
                }
            }
        }

        // Shown between the history and the composer until the next send resets it to null.
        sendError?.let {
            Text(
                it,
                color = NebRed,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        // ── Composeur à pastilles ─────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            OutlinedTextField(
                value = draft,
                onValueChange = {
                    draft = it
                    // Signale « écrit » à l'autre, au plus toutes les 2 s.
                    val now = System.currentTimeMillis()
                    if (internal && it.isNotBlank() && now - lastTypingSent > 2000) {
                        lastTypingSent = now
                        store.socket.typing(contact)
                    }
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message") },
                maxLines = 5,
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = NebGray1,
                    unfocusedContainerColor = NebGray1,
                    focusedBorderColor = NebGray2,
                    unfocusedBorderColor = NebGray1,
                ),
            )
            Spacer(Modifier.width(8.dp))
            // While sending is true the button stays disabled, which blocks a second send until
            // the flag is set back through the setter given to sendMessage.
            val canSend = draft.isNotBlank() && !sending
            val fabBg = if (canSend) NebBlue else NebGray1
            IconButton(
                onClick = {
                    val body = draft.trim()
                    draft = ""
                    sending = true
                    sendError = null
                    scope.launch {
                        // The draft is already cleared when this runs, so the trimmed body is the
                        // only copy of the text. The three setters give sendMessage a way to
                        // report an error, refill the draft and end the sending state. The
                        // coroutine belongs to the screen's scope and is cancelled if the screen
                        // leaves composition.
                        sendMessage(store, contact, body, { sendError = it }, { draft = it }, { sending = it })
                    }
                },
                enabled = canSend,
                modifier = Modifier
                    .size(46.dp)
                    .background(fabBg, CircleShape),
            ) {
                // The spinner replaces the send icon for as long as sending is true.
                if (sending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = "Envoyer",
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Bulle d'aperçu d'un bot en train d'écrire : légèrement transparente,
 * avec un curseur bleu qui clignote.
 */
@Composable
internal fun PreviewBubble(text: String) {
    // Fades the caret from 1 to 0 over 550 ms and back again, one full blink every 1100 ms.
    val caretAlpha by rememberInfiniteTransition(label = "caret").animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(550), RepeatMode.Reverse),
        label = "caret-alpha",
    )
    // The 0.72 alpha also covers the caret, so its peak opacity is 0.72. The bubble is
    // left-aligned with a tight bottom-start corner, like an incoming message.
    Row(Modifier.fillMaxWidth().alpha(0.72f), horizontalArrangement = Arrangement.Start) {
        Row(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(
                    NebGray1,
                    RoundedCornerShape(
                        topStart = 18.dp,
                        topEnd = 18.dp,
                        bottomEnd = 18.dp,
                        bottomStart = 5.dp,
                    ),
                )
                .padding(horizontal = 13.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The weight gives the text whatever width the spacer and caret leave, so the caret
            // stays at the trailing edge within the 300 dp limit.
            Text(
                text,
                fontSize = 15.sp,
                color = Color.White,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(3.dp))
            // A 2.5 by 15 dp bar; the bottom padding and the row's bottom alignment keep it level
            // with the last line of text.
            Box(
                modifier = Modifier
                    .padding(bottom = 2.dp)
                    .size(width = 2.5.dp, height = 15.dp)
                    .alpha(caretAlpha)
                    .background(NebBlue),
            )
        }
    }
}

/**
 * Draws one message: own messages sit right-aligned in blue with the small corner at bottom-end,
 * others left-aligned in gray with it at bottom-start. The text comes from store.bodyText, not
 * from a message field. The meta row below holds an attachment clip, the short time, a lock or
 * envelope for end-to-end versus email, and receipt marks on own end-to-end messages.
 */
@Composable
internal fun MessageBubble(store: ChatStore, message: ChatMessage) {
    val mine = message.isMine
    val text = store.bodyText(message)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(
                    color = if (mine) NebBlue else NebGray1,
                    shape = RoundedCornerShape(
                        topStart = 18.dp,
                        topEnd = 18.dp,
                        bottomStart = if (mine) 18.dp else 5.dp,
                        bottomEnd = if (mine) 5.dp else 18.dp,
                    ),
                )
                .padding(horizontal = 13.dp, vertical = 8.dp),
        ) {
            SelectionContainer {
                Text(text, fontSize = 15.sp, color = Color.White)
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the exact value 1 shows the clip.
                if (message.has_attachments == 1) {
                    Icon(
                        Icons.Filled.AttachFile,
                        contentDescription = "Pièce jointe",
                        modifier = Modifier.size(12.dp),
                        tint = metaColor(mine),
                    )
                    Spacer(Modifier.width(3.dp))
                }
                Text(
                    MailDate.short(message.received_at),
                    fontSize = 11.sp,
                    color = metaColor(mine),
                )
                Spacer(Modifier.width(4.dp))
                // Every message gets exactly one transport icon: the lock for end-to-end and the
                // envelope otherwise.
                if (message.isE2E) {
                    Icon(
                        Icons.Filled.Lock,
                        contentDescription = "Chiffré de bout en bout",
                        modifier = Modifier.size(11.dp),
                        tint = metaColor(mine),
                    )
                } else {
                    Icon(
                        Icons.Outlined.Email,
                        contentDescription = "Parti en email",
                        modifier = Modifier.size(12.dp),
                        tint = metaColor(mine),
                    )
                }
                // ✓ envoyé, ✓✓ si un accusé de réception est arrivé.
                if (mine && message.isE2E && message.msg_ref != null) {
                    Spacer(Modifier.width(4.dp))
                    // Read means only that the receipts map has msg_ref as a key; the stored value
                    // is never looked at. Marks appear only on own end-to-end messages with a
                    // non-null msg_ref.
                    val read = store.receipts.containsKey(message.msg_ref)
                    Text(
                        if (read) "✓✓" else "✓",
                        fontSize = 11.sp,
                        color = if (read) Color.White else metaColor(true),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * White at 65% alpha on the blue own bubbles and the tertiary text colour on gray ones; a read ✓✓
 * uses full white so it stands out from this.
 */
private fun metaColor(mine: Boolean): Color =
    if (mine) Color.White.copy(alpha = 0.65f) else NebTextTertiary
