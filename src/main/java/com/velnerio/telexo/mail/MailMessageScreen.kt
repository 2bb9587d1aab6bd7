/*
 * Loads the full message when the screen opens. For enc_v 1 messages it unwraps the per-message
 * key with the store's private key, then decrypts subject and body into state that the reply
 * buttons and the WebView read. The summary fills the header until the message arrives, after
 * which the message's own fields take over. A successful load marks the message read on the server
 * and signals MailEvents. Attachments are fetched on tap, decrypted with the same key when flagged
 * encrypted, written to a file by saveAttachmentToCache and opened in another app through a
 * FileProvider Uri.
 */
package com.velnerio.telexo.mail

import android.content.Intent
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.velnerio.telexo.shared.ContactsStore
import com.velnerio.telexo.ui.components.SenderAvatar
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebGray1
import com.velnerio.telexo.ui.theme.NebRed
import com.velnerio.telexo.ui.theme.NebTextSecondary
import kotlinx.coroutines.launch
import javax.crypto.spec.SecretKeySpec

/**
 * Lecture d'un message : objet et corps déchiffrés, corps HTML dans une WebView,
 * pièces jointes, réponse et ajout de l'expéditeur aux contacts.
 */
@Composable
fun MailMessageScreen(
    store: MailStore,
    summary: TelexoMessageSummary,
    onBack: () -> Unit,
    onReply: (MailComposeRequest) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three are MutableState objects rather than delegated vars because the reply actions
    // receive the objects themselves and read the current values only when tapped.
    val messageState = remember { mutableStateOf<TelexoMessage?>(null) }
    // The subject starts from store.subject(summary) so the header has text before the full
    // message arrives.
    val subjectState = remember { mutableStateOf(store.subject(summary)) }
    val bodyState = remember { mutableStateOf("") }
    val addingContact = remember { mutableStateOf(false) }
    // Kept for opening attachments. It stays null when the message is not enc_v 1, has no enc_key,
    // or no private key is available.
    var messageKey by remember { mutableStateOf<SecretKeySpec?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on summary.id, so showing another message cancels this load and starts a new one.
    LaunchedEffect(summary.id) {
        // With no current account nothing loads, and the spinner stays because message and error
        // both remain null.
        val acct = store.current ?: return@LaunchedEffect
        try {
            val msg = MailApi.message(acct.id, summary.id)
            val priv = store.privateKey
            // Sans clé privée, decryptField rend les champs tels quels.
            val key = if (msg.enc_v == 1 && msg.enc_key != null && priv != null) unwrapMessageKey(msg.enc_key, priv) else null
            subjectState.value = MailCrypto.decryptField(msg.subject_encrypted, msg.enc_v, key)
            bodyState.value = MailCrypto.decryptField(msg.body_encrypted, msg.enc_v, key)
            messageKey = key
            // The message is published last, after subject, body and key, so the spinner gives way
            // only once the decrypted text is in place for the WebView.
            messageState.value = msg
        } catch (e: Exception) {
            error = e.message ?: "Message illisible."
            // A failed load returns before the read update, so the message is not marked read.
            return@LaunchedEffect
        }
        // Lu côté serveur ; un échec n'empêche pas la lecture.
        try { MailApi.update(acct.id, summary.id, read = true) } catch (_: Exception) {}
        // The signal is sent whether or not the read update succeeded.
        MailEvents.signal()
    }

    fun openAttachment(msg: TelexoMessage, att: TelexoAttachment) {
        val acct = store.current ?: return
        scope.launch {
            try {
                val d = MailApi.attachment(acct.id, msg.id, att.id)
                // An encrypted attachment with no message key throws, and the catch below turns
                // that into the shown error.
                val bytes = if (d.encrypted) {
                    openAttachmentBytes(d.data, messageKey ?: throw MailCrypto.MailCryptoException("Pièce jointe chiffrée illisible."))
                } else d.data
                val file = saveAttachmentToCache(context, att, bytes)
                // The type comes from the attachment's metadata first, then from the download,
                // then application/octet-stream.
                val type = att.content_type ?: d.contentType ?: "application/octet-stream"
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content Uri that
                // FileProvider builds for the written file.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.files", file), type)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            } catch (e: android.content.ActivityNotFoundException) {
                // This catch must stay ahead of the general one, since ActivityNotFoundException
                // is itself an Exception.
                error = "Aucune application pour ouvrir ce fichier."
            } catch (e: Exception) {
                error = e.message ?: "Téléchargement impossible."
            }
        }
    }

    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().background(NebBlack)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        MailTopBar(title = "", onBack = onBack) {
            // Both reply buttons get the state objects, not their values, so a tap always uses the
            // latest subject and body.
            IconButton(
                onClick = ReplyAction(messageState, onReply, store, subjectState, bodyState),
                modifier = Modifier.testTag("mail-reply"),
            ) { ReplyIcon(messageState) }
            IconButton(
                onClick = ReplyAllAction(messageState, onReply, store, subjectState, bodyState),
                modifier = Modifier.testTag("mail-reply-all"),
            ) { ReplyAllIcon(messageState) }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Text(
                subjectState.value,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("mail-subject"),
            )
            Spacer(Modifier.height(14.dp))
            val msg = messageState.value
            // Header fields use the loaded message when present and the summary until then.
            val from = msg?.from_addr ?: summary.from_addr
            val sender = MailDeliver.emailOf(from)
            Row(verticalAlignment = Alignment.CenterVertically) {
                SenderAvatar(from)
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    // Name order: the contact's name for the sender, then the summary's from_name,
                    // then the raw from value, then an empty string.
                    Text(
                        ContactsStore.nameOf(sender) ?: summary.from_name ?: from ?: "",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.testTag("mail-from"),
                    )
                    Text(sender, color = NebTextSecondary, fontSize = 13.sp)
                }
                // Expéditeur inconnu : proposé aux contacts.
                if (sender.isNotEmpty() && ContactsStore.find(sender) == null) {
                    // addingContact is set before the task starts, which disables the button
                    // against a second tap while it runs.
                    IconButton(
                        onClick = {
                            addingContact.value = true
                            scope.launch { addContactTask(sender, summary.from_name ?: "", addingContact) }
                        },
                        enabled = !addingContact.value,
                        modifier = Modifier.testTag("mail-add-contact"),
                    ) { Icon(Icons.Filled.PersonAdd, "Ajouter aux contacts", tint = NebBlue) }
                }
            }
            Spacer(Modifier.height(8.dp))
            val to = msg?.to_addr ?: summary.to_addr
            if (!to.isNullOrBlank()) Text("À : $to", color = NebTextSecondary, fontSize = 13.sp)
            if (!msg?.cc_addr.isNullOrBlank()) Text("Cc : ${msg.cc_addr}", color = NebTextSecondary, fontSize = 13.sp)
            // The date prefers the message's received_at over the summary's.
            Text(MailDate.full(msg?.received_at ?: summary.received_at), color = NebTextSecondary, fontSize = 13.sp)
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = NebRed, fontSize = 14.sp, modifier = Modifier.testTag("mail-error"))
            }
            // Attachment rows appear only after the message has loaded.
            msg?.attachments?.forEach { att ->
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth()
                        .background(NebGray1, RoundedCornerShape(10.dp))
                        .clickable { openAttachment(msg, att) }
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .testTag("mail-attachment"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.AttachFile, null, Modifier.size(18.dp), tint = NebTextSecondary)
                    Spacer(Modifier.width(8.dp))
                    Text(att.filename, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // The size is shown only when known, formatted by Formatter.formatFileSize for
                    // the context's locale.
                    att.size_bytes?.let {
                        Text(Formatter.formatFileSize(context, it), color = NebTextSecondary, fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // The spinner shows only while neither message nor error exists. After an error the
            // WebView still renders bodyState, which is empty if decryption never ran. Its update
            // call reloads that HTML on each recomposition.
            if (msg == null && error == null) {
                Box(Modifier.fillMaxWidth().padding(24.dp)) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
            } else {
                // Le HTML est chargé tel quel (sans script ni accès aux fichiers, cf. la fabrique).
                AndroidView(
                    factory = MailBodyWebViewFactory,
                    modifier = Modifier.fillMaxWidth().testTag("mail-body"),
                    onRelease = MailBodyWebViewDisposer,
                    update = { it.loadDataWithBaseURL(null, bodyState.value, "text/html", "utf-8", null) },
                )
            }
        }
    }
}
