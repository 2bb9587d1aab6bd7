/*
 * Shows the profile header and the settings rows. The profile cached in preferences is displayed
 * first, and both it and the cache are replaced when NebuloAuth.profile() answers. Many actions
 * are small handler objects given the MutableState or context they need, so the logout dialog and
 * the section switches run on state shared with them. Photo upload and deletion share avatarBusy,
 * avatarError and avatarKey: busy disables the photo buttons, errors appear inside the photo
 * dialog, and a new key value makes every SenderAvatar compose again. SettingsSection and
 * SettingsRow give headings and tappable rows one style.
 */
package com.velnerio.telexo.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.telexo.auth.NebuloAuth
import com.velnerio.telexo.mail.MailApi
import com.velnerio.telexo.mail.MailStore
import com.velnerio.telexo.ui.components.AvatarLoader
import com.velnerio.telexo.ui.components.SenderAvatar
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebRed
import com.velnerio.telexo.ui.theme.NebTextSecondary
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Profil et réglages : photo de profil, salutation, verrouillage, contacts, boîtes externes,
 * liens et déconnexion. Le profil en cache ("nebulo_me") s'affiche aussitôt, puis celui du
 * serveur de comptes le remplace.
 */
@Composable
internal fun SettingsScreen(
    mail: MailStore,
    showContacts: MutableState<Boolean>,
    showExternal: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The cached profile is read synchronously here, so the header shows it on the first frame.
    val me = remember { mutableStateOf(readMe(context)) }
    // Mirrors the stored lock option; LockSwitchChanged gets both the context and this state.
    val lockEnabled = remember { mutableStateOf(AppLock.isEnabled(context)) }
    val confirmLogout = remember { mutableStateOf(false) }
    val showAvatar = remember { mutableStateOf(false) }
    // A counter used as the key around each SenderAvatar: incrementing it recreates both avatars.
    val avatarKey = remember { mutableStateOf(0) }
    val avatarError = remember { mutableStateOf<String?>(null) }
    val avatarBusy = remember { mutableStateOf(false) }
    // Read on every recomposition. A null account disables both photo buttons and stops picking
    // and deletion.
    val account = mail.current

    // Runs once per entry into composition. The fresh profile is written to preferences before it
    // is shown, so the next opening starts from it. Any failure leaves both the cache and the
    // screen as they were.
    LaunchedEffect(Unit) {
        try {
            val p = NebuloAuth.profile()
            context.prefs().edit().putString("nebulo_me", p.toJson()).apply()
            me.value = p
        } catch (_: Exception) {
            // Hors ligne : le profil en cache reste affiché.
        }
    }
    // GetContent returns null when the user backs out; in that case, or with no account, nothing
    // happens.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && account != null) {
            // Busy and error are set before launching so the dialog buttons disable at once;
            // uploadProfilePhoto receives all three states.
            avatarBusy.value = true; avatarError.value = null
            scope.launch { uploadProfilePhoto(account, context, uri, avatarKey, avatarError, avatarBusy) }
        }
    }

    fun deletePhoto() {
        val acc = account ?: return
        avatarBusy.value = true; avatarError.value = null
        scope.launch {
            try {
                // avatarKey changes only after deleteAvatar and evict both return. A failure
                // leaves the old avatar in place and shows the message in avatarError.
                MailApi.deleteAvatar(acc.id)
                AvatarLoader.evict(acc.email)
                avatarKey.value++
            } catch (e: Exception) {
                avatarError.value = e.message ?: "Échec de la suppression"
            } finally {
                // busy is cleared on both paths, which re-enables the dialog buttons.
                avatarBusy.value = false
            }
        }
    }

    // The mail account's email wins over the profile's. When both are absent the value is null and
    // no email line is shown.
    val email = account?.email ?: me.value?.email
    Column(Modifier.fillMaxSize().background(NebBlack).verticalScroll(rememberScrollState())) {
        Text("Profil", fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 10.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // La clé change après un envoi ou une suppression : l'avatar est rechargé.
            Column(Modifier.testTag("settings-avatar").clickable(onClick = ShowAvatarOnClick(showAvatar))) {
                // key() drops the state SenderAvatar remembered under the old value and composes
                // it anew.
                key(avatarKey.value) { SenderAvatar(email, size = 64.dp, fontSize = 22.sp) }
            }
            Spacer(Modifier.width(16.dp))
            Column {
                // Without a greeting name the text is just 'Bonjour'.
                Text(
                    me.value?.greetingName?.let { "Bonjour, $it" } ?: "Bonjour",
                    fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("settings-greeting"),
                )
                email?.let { Text(it, color = NebTextSecondary, fontSize = 14.sp) }
                me.value?.plan?.let { Text("Offre $it", color = NebTextSecondary, fontSize = 13.sp) }
            }
        }

        SettingsSection("Sécurité")
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Verrouiller l'app", fontSize = 16.sp, modifier = Modifier.weight(1f))
            Switch(checked = lockEnabled.value, onCheckedChange = LockSwitchChanged(context, lockEnabled), modifier = Modifier.testTag("settings-lock-switch"))
        }
        SettingsRow("Verrouiller maintenant", "settings-lock-now", onClick = LockAndClose(onClose))

        SettingsSection("Messagerie")
        SettingsRow("Contacts", "settings-contacts", onClick = ShowContactsOnClick(showContacts))
        SettingsRow("Boîtes externes (IMAP/SMTP)", "settings-external", onClick = ShowExternalOnClick(showExternal))

        SettingsSection("Liens")
        SettingsRow("Mon compte Velnerio", "settings-portal", onClick = OpenMyVelnerioSite(context))
        SettingsRow("Site de Telexo", "settings-site", onClick = OpenTelexoSite(context))
        SettingsRow("Politique de confidentialité", "settings-privacy", onClick = OpenPrivacyPolicy(context))

        Spacer(Modifier.height(16.dp))
        // Logout first opens a confirmation dialog through confirmLogout rather than acting
        // directly.
        SettingsRow("Se déconnecter", "settings-logout", color = NebRed, onClick = ShowLogoutConfirm(confirmLogout))
        Spacer(Modifier.height(24.dp))
    }

    if (confirmLogout.value) {
        // Tapping outside and the cancel button both go through DismissLogoutDialog.
        AlertDialog(
            onDismissRequest = DismissLogoutDialog(confirmLogout),
            title = { Text("Se déconnecter ?") },
            text = { Text("Vous devrez saisir à nouveau votre mot de passe sur cet appareil.") },
            confirmButton = {
                TextButton(onClick = LogoutAction(context, scope, confirmLogout, me), modifier = Modifier.testTag("logout-confirm")) {
                    Text("Se déconnecter", color = NebRed)
                }
            },
            dismissButton = {
                TextButton(onClick = DismissLogoutDialog(confirmLogout), modifier = Modifier.testTag("logout-cancel")) { Text("Annuler") }
            },
        )
    }

    if (showAvatar.value) {
        AlertDialog(
            onDismissRequest = { showAvatar.value = false },
            title = { Text("Photo de profil") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    // Uses the same avatarKey as the header, so both avatars reload together.
                    key(avatarKey.value) { SenderAvatar(email, size = 96.dp, fontSize = 32.sp) }
                    // The spinner shows while an upload or deletion is running.
                    if (avatarBusy.value) { Spacer(Modifier.height(12.dp)); CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) }
                    avatarError.value?.let { Spacer(Modifier.height(12.dp)); Text(it, color = NebRed, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                TextButton(onClick = { pickPhoto.launch("image/*") }, enabled = account != null && !avatarBusy.value, modifier = Modifier.testTag("avatar-choose")) {
                    Text("Choisir une photo")
                }
            },
            dismissButton = {
                Row {
                    // Choose and delete share one condition: an account exists and no photo
                    // operation is running.
                    TextButton(onClick = ::deletePhoto, enabled = account != null && !avatarBusy.value, modifier = Modifier.testTag("avatar-delete")) {
                        Text("Supprimer", color = NebRed)
                    }
                    TextButton(onClick = { showAvatar.value = false }, modifier = Modifier.testTag("avatar-close")) { Text("Fermer") }
                }
            },
        )
    }
}

@Composable
private fun SettingsSection(title: String) {
    Text(title, color = NebTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 4.dp))
}

@Composable
private fun SettingsRow(label: String, tag: String, color: Color = Color.White, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row responds to taps.
    Text(
        label,
        color = color,
        fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth().testTag(tag).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

/** Profil enregistré sous "nebulo_me" (JSON), ou null. */
private fun readMe(context: Context): MeProfile? =
    context.prefs().getString("nebulo_me", null)?.let { NebuloAuth.profileOf(JSONObject(it)) }

/**
 * Writes only name, first_name, email and plan. JSONObject.put with a null value removes the key,
 * so missing fields are left out of the cached JSON.
 */
private fun MeProfile.toJson(): String =
    JSONObject().put("name", name).put("first_name", firstName).put("email", email).put("plan", plan).toString()
