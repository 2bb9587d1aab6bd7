/*
 * Builds a compose form whose fields are Compose state seeded once from a MailComposeRequest: To
 * from the original sender's address, then Cc, subject and quoted body. Files chosen in the system
 * picker are read off the main thread by readAttachment and appended to the attachment list.
 * send() refuses an empty To, passes each address field through MailDeliver.splitAddrs, turns the
 * body into HTML and calls MailDeliver.deliver. Success signals MailEvents and closes the screen;
 * failure keeps every field and shows the message. RecipientField adds contact suggestions under
 * each address field and rewrites only the address being typed.
 */
package com.velnerio.telexo.mail

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.telexo.chat.ChatStore
import com.velnerio.telexo.shared.ContactsStore
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebGray1
import com.velnerio.telexo.ui.theme.NebRed
import com.velnerio.telexo.ui.theme.NebTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Rédaction d'un mail : destinataires (avec suggestions des contacts), objet,
 * corps, pièces jointes et boîte d'envoi, puis envoi par [MailDeliver].
 */
@Composable
fun MailComposeScreen(
    store: MailStore,
    request: MailComposeRequest,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reply = request.replyTo
    // The values below are remembered without keys, so they are computed once when the screen
    // enters composition, and a later change to request does not reset what the user typed. For a
    // reply, To starts as the bare address MailDeliver.emailOf takes from the original sender;
    // otherwise it starts empty.
    var to by remember { mutableStateOf(reply?.from_addr?.let { MailDeliver.emailOf(it) } ?: "") }
    var cc by remember { mutableStateOf(request.replyCc) }
    var bcc by remember { mutableStateOf("") }
    // The 'Re: ' prefix is added only to replies whose subject does not already start with 'Re:'
    // in any case. For example, 'Budget' becomes 'Re: Budget', while 'RE: Budget' stays as it is.
    // A new message keeps replySubject unchanged.
    var subject by remember {
        mutableStateOf(
            if (reply == null || request.replySubject.startsWith("Re:", ignoreCase = true)) request.replySubject
            else "Re: ${request.replySubject}",
        )
    }
    var body by remember { mutableStateOf(request.replyQuote) }
    // The list is replaced, never mutated, so each add or remove gives a new value and triggers
    // recomposition.
    var attachments by remember { mutableStateOf<List<MailApi.OutgoingAttachment>>(emptyList()) }
    // null : envoi depuis le compte Telexo ; sinon l'id de la boîte externe.
    var externalId by remember { mutableStateOf<String?>(null) }
    var fromOpen by remember { mutableStateOf(false) }
    // True while a delivery runs: it disables the send button and swaps its icon for a spinner.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // GetMultipleContents returns zero or more Uris, which are read on Dispatchers.IO. Files that
    // readAttachment cannot open return null and are dropped by mapNotNull. The rest are appended
    // after the current list, so picking twice accumulates attachments.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch {
            try {
                // If reading any file throws, none of this batch is added and the list keeps its
                // earlier items.
                attachments = attachments + withContext(Dispatchers.IO) { uris.mapNotNull { readAttachment(context, it) } }
            } catch (e: Exception) {
                error = e.message ?: "Pièce jointe illisible."
            }
        }
    }

    // Validation happens before any state change: with no address in To, sending stays false and
    // no coroutine starts.
    fun send() {
        // Au moins un destinataire dans « À », refusé sur place sinon.
        if (MailDeliver.splitAddrs(to).isEmpty()) {
            error = "Indiquez au moins un destinataire."
            return
        }
        // sending is set before launching so the button is disabled at once. error is cleared so
        // an earlier failure is not left on screen during the new attempt.
        sending = true
        error = null
        scope.launch {
            try {
                // Each address field is split and rejoined with ', ', and an empty list gives an
                // empty string. Newlines become <br> only after escapeHtml has run, so the tags
                // added here do not pass through it.
                MailDeliver.deliver(
                    store,
                    to = MailDeliver.splitAddrs(to).joinToString(", "),
                    cc = MailDeliver.splitAddrs(cc).joinToString(", "),
                    bcc = MailDeliver.splitAddrs(bcc).joinToString(", "),
                    subject = subject,
                    // Texte saisi → HTML, comme pour les telex.
                    bodyHtml = ChatStore.escapeHtml(body).replace("\n", "<br>"),
                    attachments = attachments,
                    externalId = externalId,
                )
                // Reached only when deliver returns without throwing; the signal comes before
                // onClose leaves the screen.
                MailEvents.signal()
                onClose()
            } catch (e: Exception) {
                // L'erreur reste affichée, le brouillon aussi.
                error = e.message ?: "Échec de l'envoi."
            } finally {
                // Runs on both paths; after a success, onClose has already been called by this
                // point.
                sending = false
            }
        }
    }

    BackHandler(onBack = onClose)
    Column(
        Modifier.fillMaxSize().background(NebBlack)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        MailTopBar(title = if (reply != null) "Répondre" else "Nouveau message", onBack = onClose) {
            IconButton(onClick = { picker.launch("*/*") }, modifier = Modifier.testTag("compose-attach")) {
                Icon(Icons.Filled.AttachFile, "Joindre un fichier")
            }
            IconButton(onClick = { send() }, enabled = !sending, modifier = Modifier.testTag("compose-send")) {
                if (sending) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(Icons.AutoMirrored.Filled.Send, "Envoyer", tint = NebBlue)
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Choix de la boîte d'envoi, seulement s'il existe une boîte externe active.
            val boxes = store.externals.filter { it.isEnabled }
            // externalId can only become non-null through this menu, so without an enabled
            // external box every mail goes out with externalId null.
            if (boxes.isNotEmpty()) {
                Box {
                    Row(
                        Modifier.fillMaxWidth()
                            .background(NebGray1, RoundedCornerShape(12.dp))
                            .clickable { fromOpen = true }
                            .padding(horizontal = 16.dp, vertical = 13.dp)
                            .testTag("compose-from"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("De", fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // Shows the chosen box's address. When externalId is null or matches no
                        // enabled box, it falls back to the current account's email, then to an
                        // empty string.
                        Text(
                            boxes.firstOrNull { it.id == externalId }?.email ?: store.current?.email ?: "",
                            color = NebTextSecondary,
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Icon(Icons.Filled.ArrowDropDown, null, tint = NebTextSecondary)
                    }
                    DropdownMenu(fromOpen, { fromOpen = false }) {
                        // The first item sets externalId back to null; each following item selects
                        // one enabled external box by its id.
                        DropdownMenuItem(
                            text = { Text(store.current?.email ?: "") },
                            onClick = { externalId = null; fromOpen = false },
                        )
                        boxes.forEach { ext ->
                            DropdownMenuItem(
                                text = { Text(ext.email) },
                                onClick = { externalId = ext.id; fromOpen = false },
                            )
                        }
                    }
                }
            }
            RecipientField("À", to, { to = it }, "compose-to")
            RecipientField("Cc", cc, { cc = it }, "compose-cc")
            RecipientField("Cci", bcc, { bcc = it }, "compose-bcc")
            OutlinedTextField(
                value = subject,
                onValueChange = { subject = it },
                modifier = Modifier.fillMaxWidth().testTag("compose-subject"),
                placeholder = { Text("Objet") },
                singleLine = true,
            )
            // Removing uses List minus element, which drops only the first item equal to att.
            attachments.forEach { att ->
                Row(
                    Modifier.fillMaxWidth()
                        .background(NebGray1, RoundedCornerShape(10.dp))
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.AttachFile, null, Modifier.size(18.dp), tint = NebTextSecondary)
                    Text(att.filename, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(start = 8.dp))
                    IconButton(onClick = { attachments = attachments - att }) {
                        Icon(Icons.Filled.Close, "Retirer", tint = NebTextSecondary)
                    }
                }
            }
            // The error stays until send() clears or replaces it, or until the picker reports a
            // new failure.
            error?.let {
                Text(it, color = NebRed, fontSize = 14.sp, modifier = Modifier.testTag("compose-error"))
            }
            OutlinedTextField(
                value = body,
                onValueChange = { body = it },
                modifier = Modifier.fillMaxWidth().testTag("compose-body"),
                placeholder = { Text("Message") },
                minLines = 8,
            )
        }
    }
}

/** Champ d'adresses séparées par des virgules ; suggère les contacts pour la dernière saisie. */
@Composable
private fun RecipientField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    tag: String,
) {
    Column {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().testTag(tag),
            placeholder = { Text(label) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // Suggestions use only the text after the last comma, trimmed: for 'x, jo' the token is
        // 'jo'. Contacts whose email equals the token exactly are dropped, so a completed address
        // is no longer offered.
        val token = value.substringAfterLast(',').trim()
        ContactsStore.suggest(token).filter { it.email != token }.forEach { c ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable {
                        // Remplace la saisie en cours par l'adresse choisie.
                        val before = value.substringBeforeLast(',', "").trim()
                        // Keeps everything before the last comma and appends the chosen email plus
                        // ', '. For example, 'x, jo' becomes 'x, ' followed by the email and ', ',
                        // while a plain 'jo' becomes just the email and ', '. The trailing
                        // separator leaves an empty token for the next address.
                        onValueChange((if (before.isEmpty()) "" else "$before, ") + c.email + ", ")
                    }
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // The name line appears only for a non-blank name; the email line is always
                    // shown.
                    c.name?.let { if (it.isNotBlank()) Text(it, fontSize = 14.sp, maxLines = 1) }
                    Text(c.email, color = NebTextSecondary, fontSize = 13.sp, maxLines = 1)
                }
            }
        }
    }
}

/** Lit un fichier choisi (nom, type, octets) ; null s'il ne s'ouvre pas. */
private fun readAttachment(context: Context, uri: Uri): MailApi.OutgoingAttachment? {
    val resolver = context.contentResolver
    // The whole file is read into memory. A null stream returns null, which the picker's
    // mapNotNull skips. Exceptions from opening or reading are not caught here and reach the
    // picker's catch.
    val data = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // The name comes from DISPLAY_NAME in the first row. An empty cursor, a null query result or a
    // null value falls back to the Uri's last path segment, then to a fixed default.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
        ?: uri.lastPathSegment ?: "piece-jointe"
    // When the resolver gives no type, the attachment is labelled application/octet-stream.
    return MailApi.OutgoingAttachment(name, resolver.getType(uri) ?: "application/octet-stream", data)
}
