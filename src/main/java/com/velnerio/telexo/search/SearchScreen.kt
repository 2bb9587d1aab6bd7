/*
 * Shows a full-screen search over the messages indexed by SearchStore. A query field and filter
 * chips pass their edits to the store, and the store's hits are split into a telex group and a
 * mail group and listed. SearchStore holds the query, the filter, the indexing progress and the
 * hits, and the screen only reads them and forwards changes through search() and applyFilter(). A
 * non-null openMail shows MailMessageScreen, and a request sent back from that screen shows
 * MailComposeScreen. The row composables each format one hit for the list.
 */
package com.velnerio.telexo.search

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect

import com.velnerio.telexo.chat.contactDisplayName
import com.velnerio.telexo.mail.MailComposeRequest
import com.velnerio.telexo.mail.MailComposeScreen
import com.velnerio.telexo.mail.MailDate
import com.velnerio.telexo.mail.MailMessageScreen
import com.velnerio.telexo.mail.TelexoFolder
import com.velnerio.telexo.mail.TelexoMessageSummary
import com.velnerio.telexo.ui.components.NebuloTextField
import com.velnerio.telexo.ui.components.mailAddrOf
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebGray1
import com.velnerio.telexo.ui.theme.NebTextSecondary
import com.velnerio.telexo.ui.theme.NebTextTertiary

@Composable
fun SearchScreen(
    store: SearchStore,
    onClose: () -> Unit,
    onOpenConversation: (String) -> Unit,
) {
    // The state object is kept, not only the delegate, so that the mail hit items can receive
    // openMailState itself; any non-null value makes MailMessageScreen show further down.
    val openMailState = remember { mutableStateOf<TelexoMessageSummary?>(null) }
    var openMail by openMailState
    // Set only by the second callback given to MailMessageScreen, and cleared by
    // MailComposeScreen's dismiss callback.
    var composeRequest by remember { mutableStateOf<MailComposeRequest?>(null) }
    val focusRequester = remember { FocusRequester() }

    // A system back press at this level closes the whole search screen through onClose, whatever
    // overlay state openMail or composeRequest holds.
    BackHandler(onBack = onClose)
    // Keyed on the mail store's loading flag, so this runs when the screen enters composition and
    // again once the accounts and the private key are loaded. Focus is requested only after
    // prepare() returns. The requester is attached to the text field by then, because effects run
    // after composition.
    LaunchedEffect(store.mail.loading) {
        store.prepare()
        focusRequester.requestFocus()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NebBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 16.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = Color.White)
            }
            // The field shows store.query and sends every keystroke to store.search(), so the
            // visible text is whatever the store keeps after each call.
            NebuloTextField(
                value = store.query,
                onValueChange = { store.search(it) },
                placeholder = "Rechercher… (astuce : from:paul)",
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
            )
            // The spinner takes room in the header only while the store reports indexing;
            // otherwise the text field has the full width.
            if (store.indexing) {
                Spacer(Modifier.width(10.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip is built per Filter entry, in declaration order, and the chip equal to
            // store.filter is drawn as selected.
            SearchStore.Filter.entries.forEach { f ->
                FilterChip(f.label, store.filter == f) { store.applyFilter(f) }
            }
        }

        // For example, 40 indexed messages give "Indexation… 40 messages" while indexing runs and
        // "40 messages indexés" once it stops.
        val report = if (store.indexing) {
            "Indexation… ${store.indexedCount} messages"
        } else "${store.indexedCount} messages indexés"
        Text(
            report,
            modifier = Modifier.padding(horizontal = 16.dp),
            fontSize = 12.sp, color = NebTextTertiary,
        )
        Spacer(Modifier.height(6.dp))

        // Both filters keep the store's hit order within each group, and the telex group is always
        // listed before the mail group.
        val telex = store.hits.filter { it.isTelex }
        val mails = store.hits.filter { !it.isTelex }

        when {
            // This check comes first, so a short query shows the placeholder even when the store
            // still holds hits. For example, " a " trims to "a" with length 1 and hides the list.
            store.query.trim().length < 2 -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(Icons.Filled.Lock, null, modifier = Modifier.size(34.dp), tint = NebTextTertiary)
                Spacer(Modifier.height(10.dp))
                Text(
                    "Recherche locale : vos messages sont déchiffrés sur cet appareil, " +
                        "rien ne part au serveur.",
                    fontSize = 13.sp, color = NebTextTertiary,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
            // While indexing, an empty hit list shows a progress text instead of "Aucun résultat",
            // so a search that may still gain hits is not shown as having none.
            store.hits.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (store.indexing) "Indexation en cours…" else "Aucun résultat",
                    fontSize = 14.sp, color = NebTextSecondary,
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 16.dp),
            ) {
                // A header and its items are added only when the group has hits, so an empty group
                // leaves no stray title.
                if (telex.isNotEmpty()) {
                    item(key = "telex-header", content = ComposableSingletonsSearchScreen.telexTitle)
                    // The "t-" and "m-" prefixes keep lazy keys unique if a telex and a
                    // mail share the same row.id. A duplicate key would make LazyColumn throw.
                    items(
                        telex.size,
                        key = SearchHitKeyAt(TelexHitKeySelector, telex),
                        contentType = SearchHitContentTypeAt(SearchHitDefaultContentType, telex),
                    ) { TelexHitItem(telex, onOpenConversation)(this, it) }
                }
                if (mails.isNotEmpty()) {
                    item(key = "mails-header", content = ComposableSingletonsSearchScreen.mailsTitle)
                    items(
                        mails.size,
                        key = SearchHitKeyAt(MailHitKeySelector, mails),
                        contentType = SearchHitContentTypeAt(SearchHitDefaultContentType, mails),
                    ) { MailHitItem(mails, openMailState)(this, it) }
                }
            }
        }
    }
    // The message screen is emitted after the search column. Its close callback clears openMail,
    // and its second callback stores a compose request instead of handling it here.
    openMail?.let {
        MailMessageScreen(
            store.mail,
            it,
            { openMail = null },
            { request -> composeRequest = request },
        )
    }
    // The composer can be open while the message screen is still set. Dismissing it clears only
    // composeRequest, so the message screen stays visible underneath.
    composeRequest?.let {
        MailComposeScreen(store.mail, it, { composeRequest = null })
    }
}

/** Convertit un hit de recherche en summary pour les écrans mail. */
internal fun SearchStore.Entry.toSummary(): TelexoMessageSummary = TelexoMessageSummary(
    row.id,
    row.folder,
    row.from_addr,
    row.from_name,
    row.to_addr,
    row.subject_encrypted,
    row.enc_key,
    row.enc_v,
    row.received_at,
    row.read,
    row.starred,
    row.has_attachments,
)

/**
 * The background is applied before clickable and padding, so the padding lies inside both the
 * coloured pill and the tap area. This makes the whole pill respond, not just the text.
 */
@Composable
private fun FilterChip(label: String, selected: Boolean, action: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .background(
                if (selected) NebBlue else NebGray1,
                RoundedCornerShape(14.dp),
            )
            .clickable(onClick = action)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        fontSize = 13.sp,
        color = if (selected) Color.White else NebTextSecondary,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/**
 * The title is uppercased before display, so callers can pass it in any case.
 */
@Composable
internal fun GroupTitle(title: String) {
    Text(
        title.uppercase(),
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        color = NebTextSecondary, letterSpacing = 0.6.sp,
    )
}

@Composable
internal fun TelexHitRow(entry: SearchStore.Entry, action: () -> Unit) {
    // A null convKey is passed to contactDisplayName as an empty string rather than skipping the
    // lookup.
    val name = contactDisplayName(entry.convKey ?: "")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = action)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                name, modifier = Modifier.weight(1f),
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            Text(MailDate.short(entry.row.received_at), fontSize = 12.sp, color = NebTextTertiary)
        }
        Spacer(Modifier.height(2.dp))
        // Hits from the "Sent" folder get the "Vous : " prefix so that the user's own messages can
        // be told apart in the list.
        val prefix = if (entry.row.folder == "Sent") "Vous : " else ""
        // The text is cut to 160 characters before layout, and then it is also ellipsized at two
        // lines, whichever limit comes first.
        Text(
            prefix + entry.text.take(160), fontSize = 13.sp, color = NebTextSecondary,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun MailHitRow(entry: SearchStore.Entry, action: () -> Unit) {
    val row = entry.row
    // For sent mail the row names the recipient, and for any other folder it names the sender.
    val fallback = if (row.folder == "Sent") row.to_addr else row.from_addr
    // from_name is used only outside "Sent" and only when not blank. For example, an inbox row
    // with from_name "  " falls back to mailAddrOf(from_addr), and a sent row always shows
    // mailAddrOf(to_addr).
    val label = row.from_name?.takeIf { it.isNotBlank() && row.folder != "Sent" }
        ?: mailAddrOf(fallback)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = action)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label, modifier = Modifier.weight(1f),
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            Text(MailDate.short(row.received_at), fontSize = 12.sp, color = NebTextTertiary)
        }
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // has_attachments is an integer flag, and only the value 1 shows the paperclip; any
            // other value shows none.
            if (row.has_attachments == 1) {
                Icon(Icons.Filled.AttachFile, null, modifier = Modifier.size(13.dp), tint = NebTextSecondary)
                Spacer(Modifier.width(4.dp))
            }
            // Only an empty subject is replaced with "(sans objet)"; a subject made only of spaces
            // is shown as it is.
            Text(
                entry.subject.ifEmpty { "(sans objet)" },
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(1.dp))
        // A null folder is passed to TelexoFolder as an empty string, so the line is always
        // rendered.
        Text(TelexoFolder(row.folder ?: "").displayName, fontSize = 11.sp, color = NebTextTertiary)
    }
}
