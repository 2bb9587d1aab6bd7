package com.velnerio.telexo.ui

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.telexo.mail.MailEmptyState
import com.velnerio.telexo.shared.ContactsStore
import com.velnerio.telexo.shared.TelexoContact
import com.velnerio.telexo.ui.components.NebuloTextField
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebRed
import com.velnerio.telexo.ui.theme.NebTextMute
import com.velnerio.telexo.ui.theme.NebTextPrim
import kotlinx.coroutines.launch

/**
 * Carnet d'adresses : lister, créer, modifier, supprimer. Le contenu rafraîchit via
 * [ContactsStore.contacts] ; les opérations d'écriture tournent dans un coroutineScope.
 */
@Composable
fun ContactsScreen(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val contacts = ContactsStore.contacts
    var editing by remember { mutableStateOf<TelexoContact?>(null) }
    var adding by remember { mutableStateOf(false) }

    // System back closes the whole screen. While a dialog is open, AlertDialog routes back to its
    // own onDismissRequest instead.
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
                    tint = NebTextPrim,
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

        // An empty list shows the placeholder in place of the LazyColumn, and the add button stays
        // reachable in the header.
        if (contacts.isEmpty()) {
            MailEmptyState(
                Icons.Outlined.PersonOutline,
                "Aucun contact",
                "Ajoutez vos correspondants : leur nom remplace l'adresse dans les " +
                    "conversations et l'autocomplétion vous les propose."
            )
        } else {
            LazyColumn {
                // Rows are keyed by email, so emails must be unique in the list; a duplicate key
                // makes LazyColumn throw. Editing an email gives the row a new key.
                items(contacts, key = { it.email }) { c ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { editing = c }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Avatar(c.displayName, size = 40.dp)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(c.displayName, color = NebTextPrim, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(c.email, color = NebTextMute, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    if (adding) {
        // A new contact starts from empty fields, so Save stays disabled until an email is typed.
        ContactDialog(contact = null, onDismiss = { adding = false }, onSave = { em, nm, org, note ->
            adding = false
            scope.launch { runCatching { ContactsRepository.create(em, nm, org, note) } }
        }, onDelete = null)
    }
    // The dialog closes before the write starts, and runCatching discards any failure, so a failed
    // create, update or delete leaves no message. The list only changes when
    // ContactsStore.contacts does.
    editing?.let { c ->
        ContactDialog(contact = c, onDismiss = { editing = null }, onSave = { em, nm, org, note ->
            editing = null
            scope.launch { runCatching { ContactsRepository.update(c, em, nm, org, note) } }
        }, onDelete = {
            editing = null
            scope.launch { runCatching { ContactsRepository.delete(c) } }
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
    // These remember calls have no key, so they read the contact only when the dialog enters
    // composition. Each opening shows fresh values because the dialog leaves composition whenever
    // adding or editing is reset.
    var email by remember { mutableStateOf(contact?.email ?: "") }
    var name by remember { mutableStateOf(contact?.name ?: "") }
    var company by remember { mutableStateOf(contact?.company ?: "") }
    var note by remember { mutableStateOf(contact?.note ?: "") }
    // Only the email is checked: it needs an "@" and a "." anywhere, so "a.b@c" passes and "ab@c"
    // does not. Name, company and note may be empty.
    val valid = email.contains("@") && email.contains(".")

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (contact == null) "Nouveau contact" else "Modifier le contact") },
        text = {
            Column {
                NebuloTextField(value = email, onValueChange = { email = it }, placeholder = "Adresse email")
                Spacer(Modifier.height(8.dp))
                NebuloTextField(value = name, onValueChange = { name = it }, placeholder = "Nom")
                Spacer(Modifier.height(8.dp))
                NebuloTextField(value = company, onValueChange = { company = it }, placeholder = "Société")
                Spacer(Modifier.height(8.dp))
                NebuloTextField(value = note, onValueChange = { note = it }, placeholder = "Note")
                // The delete link appears only in edit mode and calls onDelete at once, with no
                // confirmation step.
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
            TextButton(onClick = { onSave(email, name, company, note) }, enabled = valid) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } }
    )
}
