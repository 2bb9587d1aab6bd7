/*
 * Shows the contact list full screen: a header with back and add buttons, an optional error line,
 * then either an empty-state message or a lazy list of rows. Tapping add sets a flag that opens
 * ContactDialog with no contact. The editing state, which is handed to ContactsListItem, opens the
 * same dialog for one existing contact, together with a delete link. Saving or deleting first
 * clears the flag or state, then runs addContact, updateContact or deleteContact in a coroutine
 * tied to this composition, and stores any failure message in the error state.
 */
package com.velnerio.telexo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.telexo.mail.MailEmptyState
import com.velnerio.telexo.shared.ContactsStore
import com.velnerio.telexo.shared.TelexoContact
import com.velnerio.telexo.ui.components.NebuloTextField
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebRed
import kotlinx.coroutines.launch

/**
 * Carnet d'adresses : lister, créer, modifier, supprimer. Le contenu rafraîchit via
 * [ContactsStore.contacts] ; les opérations d'écriture tournent dans un coroutineScope.
 */
@Composable
fun ContactsScreen(onClose: () -> Unit) {
    // The scope is cancelled when ContactsScreen leaves composition, so a write still running when
    // the screen closes is cancelled with it.
    val scope = rememberCoroutineScope()
    val contacts = ContactsStore.contacts
    // Kept as the state object, not only as a delegate, because ContactsListItem receives it
    // whole; the delegate on the next line reads and writes the same value.
    val editingState = remember { mutableStateOf<TelexoContact?>(null) }
    var editing by editingState
    var adding by remember { mutableStateOf(false) }
    // Null means there is no failure to show; each write assigns its own result here, so a
    // successful write clears an earlier message.
    var error by remember { mutableStateOf<String?>(null) }

    // System back calls the same onClose as the header arrow.
    BackHandler(onBack = onClose)

    Column(
        Modifier
            .fillMaxSize()
            .background(NebBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // En-tête : retour, titre, ajout
        Box(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(
                    Icons.Outlined.ArrowBack,
                    contentDescription = "Fermer",
                    tint = Color.White,
                    modifier = Modifier.size(22.dp)
                )
            }
            Text(
                "Contacts",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            IconButton(onClick = { adding = true }, modifier = Modifier.align(Alignment.CenterEnd)) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = "Ajouter",
                    tint = NebRed,
                    modifier = Modifier.size(22.dp)
                )
            }
        }

        // Shown only when the last write failed; the text is the exception's message, or a fixed
        // fallback when the exception carries none.
        error?.let { Text(it, color = NebRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }

        // An empty store shows the explanatory empty state instead of a list with zero rows.
        if (contacts.isEmpty()) {
            MailEmptyState(
                Icons.Outlined.PersonOutline,
                "Aucun contact",
                "Ajoutez vos correspondants : leur nom remplace l'adresse dans les " +
                    "conversations et l'autocomplétion vous les propose."
            )
        } else {
            LazyColumn {
                // Rows are keyed by contact id (ContactsListKeySelector), so ids must be unique in
                // the list; a duplicate key makes LazyColumn throw.
                items(
                    count = contacts.size,
                    key = ContactsListKeyAt(ContactsListKeySelector, contacts),
                    contentType = ContactsListContentTypeAt(ContactsListDefaultContentType, contacts)
                ) { ContactsListItem(contacts, editingState)(this, it) }
            }
        }
    }

    if (adding) {
        // The save lambda names its four strings em, nm, org and note and passes them to
        // addContact in that order; adding is reset before the launch, so the dialog is gone while
        // the write runs.
        ContactDialog(contact = null, onDismiss = { adding = false }, onSave = { em, nm, org, note ->
            adding = false
            scope.launch { error = runCatching { addContact(em, nm, org, note) }.exceptionOrNull()?.let { it.message ?: "Contact non enregistré." } }
        }, onDelete = null)
    }
    // The dialog closes before the write starts; a failed create, update or delete shows its
    // message under the header until the next write. The list only changes when
    // ContactsStore.contacts does.
    editing?.let { c ->
        ContactDialog(contact = c, onDismiss = { editing = null }, onSave = { em, nm, org, note ->
            editing = null
            scope.launch { error = runCatching { updateContact(c, em, nm, org, note) }.exceptionOrNull()?.let { it.message ?: "Contact non enregistré." } }
        }, onDelete = {
            editing = null
            scope.launch { error = runCatching { deleteContact(c) }.exceptionOrNull()?.let { it.message ?: "Contact non supprimé." } }
        })
    }
}

/** Dialogue création/édition d'un contact. [onDelete] non-null ⇒ bouton supprimer (édition). */
@Composable
private fun ContactDialog(
    contact: TelexoContact?,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String) -> Unit,
    onDelete: (() -> Unit)?
) {
    // Each field starts from the contact's value, or empty for a new contact; remember has no key,
    // so these are read once when the dialog enters composition.
    val email = remember { mutableStateOf(contact?.email ?: "") }
    val name = remember { mutableStateOf(contact?.name ?: "") }
    val company = remember { mutableStateOf(contact?.company ?: "") }
    val note = remember { mutableStateOf(contact?.note ?: "") }
    val valid = email.value.contains("@") && email.value.contains(".")

    // Dismissing by tapping outside or pressing back calls the same onDismiss as the cancel
    // button, so nothing is saved.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (contact == null) "Nouveau contact" else "Modifier le contact") },
        text = {
            Column {
                // Each field is given a handler built from its own state holder and reads its
                // value back from that holder.
                NebuloTextField(value = email.value, onValueChange = ContactDialogEmailChanged(email), placeholder = "Adresse email")
                Spacer(Modifier.height(8.dp))
                NebuloTextField(value = name.value, onValueChange = ContactDialogNameChanged(name), placeholder = "Nom")
                Spacer(Modifier.height(8.dp))
                NebuloTextField(value = company.value, onValueChange = ContactDialogCompanyChanged(company), placeholder = "Société")
                Spacer(Modifier.height(8.dp))
                NebuloTextField(value = note.value, onValueChange = ContactDialogNoteChanged(note), placeholder = "Note")
                // Only the editing path passes a non-null onDelete, so only the edit dialog offers
                // deletion; tapping the text calls onDelete directly, with no confirmation step.
                if (onDelete != null) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "Supprimer ce contact",
                        color = NebRed,
                        fontSize = 14.sp,
                        modifier = Modifier.clickable(onClick = onDelete)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = ContactDialogSaveAction(onSave, email, name, company, note), enabled = valid, content = ComposableSingletonsContactsScreen.saveLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsContactsScreen.cancelLabel) }
    )
}
