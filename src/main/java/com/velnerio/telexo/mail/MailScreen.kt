/*
 * Builds the mail UI as stacked layers in one Box: the folder list is always drawn, and the
 * message list, the reader and the compose screen are drawn over it while their state is non-null.
 * MailScreen holds that navigation state (folders, openFolder, openMessage, compose) and one
 * MailStore shared by every layer. Each child closes its own layer by setting the matching state
 * back to null. The folder list is reloaded after each store bootstrap, account change, manual
 * refresh and MailEvents.changed emission. replyRequest turns a read message into a quoted body
 * and, for reply-all, a cc list.
 */
package com.velnerio.telexo.mail

import android.content.Context
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AllInbox
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.telexo.chat.ChatStore
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebGray1
import com.velnerio.telexo.ui.theme.NebTextSecondary
import kotlinx.coroutines.launch
import java.util.Locale

// Prépare une réponse : corps cité et, pour "répondre à tous", les autres
// destinataires sans nos propres adresses ni l'expéditeur.
fun replyRequest(
    store: MailStore,
    message: TelexoMessage,
    subject: String,
    bodyHtml: String,
    all: Boolean,
): MailComposeRequest {
    // Quoting works on plain text: the HTML body is converted first, and its lines are prefixed
    // afterwards.
    val text = ChatStore.htmlToText(bodyHtml)
    val date = MailDate.full(message.received_at)
    val from = (message.from_addr ?: "").trim()
    // Each line gets a "> " prefix, so "a\nb" becomes "> a\n> b". An empty text still yields one
    // line, giving "> ".
    val quoted = text.lines().joinToString("\n") { "> $it" }
    // Without a date and without a sender, no attribution line is written, and the body is two
    // blank lines followed directly by the quoted lines. As soon as either value is non-empty, the
    // "Le …, … a écrit :" line is used.
    val body = if (date.isEmpty() && from.isEmpty()) {
        "\n\n> " + quoted.removePrefix("> ")
    } else {
        "\n\nLe $date, $from a \u00e9crit :\n$quoted"
    }
    // For a plain reply, cc stays empty.
    var cc = ""
    if (all) {
        // Our own addresses are those of the current account and of every external account,
        // lowercased with Locale.ROOT so the case mapping does not depend on the device language.
        val mine = buildSet {
            store.current?.email?.lowercase(Locale.ROOT)?.let { add(it) }
            for (account in store.externals) {
                add(account.email.lowercase(Locale.ROOT))
            }
        }
        // To and Cc are merged, and distinct() keeps the first occurrence of each address. Our
        // addresses and the sender are then removed. Example: To [a@x, me@x], Cc [a@x, b@x],
        // sender s@x and me@x ours gives "a@x, b@x".
        val sender = MailDeliver.emailOf(message.from_addr)
        cc = (MailDeliver.splitAddrs(message.to_addr) + MailDeliver.splitAddrs(message.cc_addr))
            .distinct()
            .filter { it !in mine && it != sender }
            .joinToString(", ")
    }
    // The original message travels with the request alongside the subject, the prepared body and
    // the cc string.
    return MailComposeRequest(message, subject, body, cc)
}

/**
 * Écran Mail : dossiers des comptes, liste des messages, lecture et composition.
 */
@Composable
fun MailScreen(
    onClose: () -> Unit,
    onSearch: () -> Unit = {},
) {
    // Remembered for the life of this composable. Every layer gets the same instance, so account
    // selection and errors are seen by all of them.
    val store = remember { MailStore() }
    val scope = rememberCoroutineScope()
    var folders by remember { mutableStateOf<List<TelexoFolder>>(emptyList()) }
    var openFolder by remember { mutableStateOf<TelexoFolder?>(null) }
    var openMessage by remember { mutableStateOf<TelexoMessageSummary?>(null) }
    var compose by remember { mutableStateOf<MailComposeRequest?>(null) }

    // Returns early when no account is selected, leaving the list unchanged. If the API call
    // fails, the previous list is kept, and the failure is not reported through store.error.
    suspend fun loadFolders() {
        val account = store.current ?: return
        folders = try {
            MailApi.folders(account.id)
        } catch (_: Exception) {
            folders
        }
    }

    // Runs once on first composition. Folders must be loaded before the lookup, because the
    // default external inbox is found by the name "EXT:<id>:INBOX" in that list. If nothing
    // matches, find returns null and the folder list stays on screen.
    LaunchedEffect(Unit) {
        store.bootstrap()
        loadFolders()
        if (openFolder == null) {
            store.defaultExternalId?.let { ext ->
                openFolder = folders.find { it.name == "EXT:$ext:INBOX" }
            }
        }
    }
    // A separate effect collects change events for as long as the screen is composed. It runs
    // alongside the first effect, and each event repeats the bootstrap and the folder reload.
    LaunchedEffect(Unit) {
        MailEvents.changed.collect {
            store.bootstrap()
            loadFolders()
        }
    }

    // Later children draw above earlier ones, which produces the layer order: folders, message
    // list, reader, compose.
    Box(Modifier.fillMaxSize().background(NebBlack)) {
        MailFoldersScreen(
            store = store,
            list = folders,
            onBack = onClose,
            onRefresh = { scope.launch { store.bootstrap(); loadFolders() } },
            onSearch = onSearch,
            onSelectAccount = { acc ->
                scope.launch {
                    // The folder reload waits for select to finish, so it reads the newly selected
                    // store.current.
                    store.select(acc)
                    loadFolders()
                }
            },
            onOpenFolder = { f -> openFolder = f },
        )
        openFolder?.let { f ->
            MailMessageListScreen(
                store = store,
                folder = f,
                onBack = { openFolder = null },
                onOpen = { m -> openMessage = m },
                onCompose = { compose = MailComposeRequest() },
            )
            // The reader is nested in the openFolder branch, so it is only drawn while a folder is
            // open.
            openMessage?.let { m ->
                MailMessageScreen(
                    store = store,
                    summary = m,
                    onBack = { openMessage = null },
                    onReply = { r -> compose = r },
                )
            }
        }
        // Compose is drawn last and outside the folder branch, so it covers every other layer.
        compose?.let { c ->
            MailComposeScreen(store = store, request = c, onClose = { compose = null })
        }
    }

    // The error dialog sits outside the Box. Dismissing it and pressing OK both clear store.error.
    store.error?.let { err ->
        AlertDialog(
            onDismissRequest = { store.error = null },
            confirmButton = {
                TextButton(onClick = { store.error = null }) { Text("OK") }
            },
            title = { Text("Erreur") },
            text = { Text(err) },
        )
    }
}

/**
 * The root layer. Its BackHandler and its back arrow both call onBack, which closes the whole mail
 * screen.
 */
@Composable
private fun MailFoldersScreen(
    store: MailStore,
    list: List<TelexoFolder>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSearch: () -> Unit,
    onSelectAccount: (TelexoAccount) -> Unit,
    onOpenFolder: (TelexoFolder) -> Unit,
) {
    val context = LocalContext.current
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().background(NebBlack)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        MailTopBar(
            title = "Mail",
            onBack = onBack,
            actions = {
                IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, "Rechercher") }
                IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, "Rafraîchir") }
            },
        )
        Box(Modifier.fillMaxSize()) {
            // Loading is checked first, so the spinner replaces the list while store.loading is
            // set, even when accounts exist.
            when {
                store.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                store.accounts.isEmpty() ->
                    MailEmptyState(
                        Icons.Outlined.Email,
                        "Aucun compte Telexo",
                        "Créez votre adresse @courrier.example sur courrier.example/mail.",
                    )
                else -> LazyColumn(contentPadding = PaddingValues(16.dp)) {
                    // The picker only appears when there is more than one account to choose from.
                    if (store.accounts.size > 1) {
                        item("picker") {
                            AccountPicker(store, onSelectAccount)
                        }
                    }
                    // Boîte agrégée, seulement si au moins un externe est actif.
                    if (store.externals.any { it.isEnabled }) {
                        // The aggregated box is picked out of the list by its bareName equal to
                        // FOLDER_ALL.
                        item("all-boxes") {
                            FolderGroup(list.filter { it.bareName == FOLDER_ALL }, onOpenFolder)
                        }
                    }
                    item("header") {
                        Text(
                            store.current?.email ?: "",
                            color = NebTextSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 8.dp),
                        )
                    }
                    // Folders of the current account have no extAccountId. The aggregated box is
                    // excluded here so it is not listed a second time.
                    item("folders") {
                        FolderGroup(list.filter { it.extAccountId == null && it.bareName != FOLDER_ALL }, onOpenFolder)
                    }
                    // Each external account gets a header and a group only if it owns folders.
                    // Keys carry ext.id because LazyColumn rejects duplicate item keys.
                    store.externals.forEach { ext ->
                        val extFolders = list.filter { it.extAccountId == ext.id }
                        if (extFolders.isNotEmpty()) {
                            item("ext-header-${ext.id}") {
                                Text(
                                    ext.email,
                                    color = NebTextSecondary,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 8.dp),
                                )
                            }
                            item("ext-folders-${ext.id}") {
                                FolderGroup(extFolders, onOpenFolder)
                            }
                        }
                    }
                    // Tout en bas : usage du quota du compte.
                    val account = store.current
                    // The card is shown only for a positive quota, so the ratio below never
                    // divides by zero. A null used value counts as 0, and a negative one is
                    // clamped to 0.
                    val quota = account?.quota_bytes
                    if (account != null && quota != null && quota > 0) {
                        item("quota") {
                            QuotaCard(
                                context = context,
                                used = (account.used_bytes ?: 0L).coerceAtLeast(0L),
                                quota = quota,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AccountPicker(
    store: MailStore,
    onSelectAccount: (TelexoAccount) -> Unit,
) {
    // Tapping the row sets open. Dismissing the menu or choosing an entry clears it.
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .background(NebGray1, RoundedCornerShape(12.dp))
                .clickable { open = true }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Compte", fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(
                store.current?.email ?: "",
                color = NebTextSecondary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(Icons.Filled.ArrowDropDown, null, tint = NebTextSecondary)
        }
        DropdownMenu(open, { open = false }) {
            // Choosing the account that is already current only closes the menu and triggers no
            // reload.
            store.accounts.forEach { a ->
                DropdownMenuItem(
                    text = { Text(a.email) },
                    onClick = {
                        open = false
                        if (store.current?.id != a.id) onSelectAccount(a)
                    },
                )
            }
        }
    }
}

@Composable
private fun FolderGroup(
    folders: List<TelexoFolder>,
    onOpenFolder: (TelexoFolder) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(NebGray1, RoundedCornerShape(12.dp)),
    ) {
        // Dividers go between rows only, never after the last one.
        folders.forEachIndexed { index, folder ->
            FolderRow(folder, onClick = { onOpenFolder(folder) })
            if (index < folders.lastIndex) {
                // The 52dp inset equals the row's 16dp start padding plus the 22dp icon and the
                // 14dp spacer, so each divider starts under the folder name.
                HorizontalDivider(
                    Modifier.padding(start = 52.dp),
                    color = NebBlack.copy(alpha = 0.6f),
                )
            }
        }
    }
}

@Composable
private fun FolderRow(
    folder: TelexoFolder,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(folder.icon, null, Modifier.size(22.dp), tint = NebBlue)
        Spacer(Modifier.size(14.dp))
        Text(folder.displayName, Modifier.weight(1f), fontSize = 16.sp)
        val unread = folder.unread
        // An unread count above zero shows as a blue badge. Otherwise the total is shown in grey
        // when known. Example: unread 0 and total 12 shows "12"; unread null and total null shows
        // nothing.
        if (unread != null && unread > 0) {
            Text(
                unread.toString(),
                Modifier
                    .background(NebBlue, CircleShape)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else if (folder.total != null) {
            Text(folder.total.toString(), color = NebTextSecondary, fontSize = 15.sp)
        }
    }
}

// Jauge d'occupation de la boîte : utilisé sur quota.
@Composable
private fun QuotaCard(
    context: Context,
    used: Long,
    quota: Long,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(NebGray1, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        LinearProgressIndicator(
            progress = { (used.toFloat() / quota).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(4.dp),
        )
        Text(
            "${Formatter.formatFileSize(context, used)} sur ${Formatter.formatFileSize(context, quota)}",
            fontSize = 13.sp,
            color = NebTextSecondary,
        )
    }
}

@Composable
fun MailTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The title takes all width left between the back button and the trailing actions, and is cut
    // with an ellipsis on one line.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Retour",
                tint = Color(0xFF2D7AF5),
            )
        }
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.dp),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

@Composable
fun MailEmptyState(
    icon: ImageVector,
    title: String,
    description: String? = null,
) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(icon, null, Modifier.size(46.dp), tint = NebTextSecondary)
        Spacer(Modifier.height(12.dp))
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // The gap and the second text are added only when a description is given, so a title-only
        // state stays centred without a trailing space.
        if (description != null) {
            Spacer(Modifier.height(4.dp))
            Text(description, color = NebTextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * The icon is chosen by exact, case-sensitive match on bareName, and any other name falls back to
 * the generic folder icon.
 */
val TelexoFolder.icon: ImageVector
    get() = when (bareName) {
        "INBOX" -> Icons.Filled.Inbox
        "Sent" -> Icons.AutoMirrored.Filled.Send
        "Drafts" -> Icons.Filled.Description
        "Archive" -> Icons.Filled.Archive
        "Trash" -> Icons.Filled.Delete
        "Spam" -> Icons.Filled.Report
        "ALL" -> Icons.Filled.AllInbox
        else -> Icons.Filled.Folder
    }
