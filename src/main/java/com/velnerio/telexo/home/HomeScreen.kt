package com.velnerio.telexo.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.telexo.chat.contactDisplayName
import com.velnerio.telexo.mail.MailApi
import com.velnerio.telexo.mail.MailDate
import com.velnerio.telexo.mail.MailStore
import com.velnerio.telexo.ui.components.SenderAvatar
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebRed
import com.velnerio.telexo.ui.theme.NebTextSecondary
import com.velnerio.telexo.ui.theme.NebTextTertiary
import kotlinx.coroutines.launch

/**
 * Accueil : telex non lus, boîtes aux lettres avec leurs non-lus, mails non lus de tous les
 * comptes. Rechargé à chaque affichage et par le bouton Actualiser.
 */
@Composable
fun HomeScreen(
    mail: MailStore,
    onOpenTelex: (HomeTelex) -> Unit,
    onOpenMail: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var summary by remember { mutableStateOf<HomeSummary?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // En cas d'échec, le dernier résumé reste affiché avec le message d'erreur.
    suspend fun load() {
        try { summary = MailApi.home(); error = null }
        catch (e: Exception) { error = e.message ?: "Erreur inattendue." }
    }
    LaunchedEffect(Unit) { load() }

    val s = summary
    Column(Modifier.fillMaxSize().background(NebBlack)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Accueil", fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { scope.launch { load() } }, modifier = Modifier.testTag("home-refresh"), content = HomeScreenSingletons.refreshIcon)
        }
        error?.let { Text(it, color = NebRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        if (s != null) LazyColumn(Modifier.fillMaxSize().testTag("home-list")) {
            item(content = HomeScreenSingletons.unreadTelexTitle)
            if (s.telex.isEmpty()) item(content = HomeScreenSingletons.noTelexRow)
            items(s.telex, key = { "telex:${it.account_id}:${it.contact}" }) { t ->
                HomeRow(
                    title = contactDisplayName(t.contact),
                    subtitle = MailDate.short(t.last_at),
                    avatar = t.contact,
                    badge = t.unread,
                    onClick = { onOpenTelex(t) },
                )
            }
            item(content = HomeScreenSingletons.mailboxesTitle)
            items(s.accounts, key = { "account:${it.id}" }) { a ->
                HomeRow(
                    title = a.email,
                    subtitle = "${a.unread_mail} mails non lus · ${a.unread_telex} telex non lus",
                    avatar = a.email,
                    badge = 0,
                    onClick = onOpenMail,
                )
            }
            item(content = HomeScreenSingletons.unreadMailsTitle)
            items(s.mails, key = { "mail:${it.id}" }) { m ->
                HomeRow(
                    title = m.from_name?.takeIf { it.isNotBlank() } ?: m.from_addr ?: "",
                    subtitle = mail.subject(m),
                    avatar = m.from_addr,
                    badge = 0,
                    onClick = onOpenMail,
                )
            }
            item(content = HomeScreenSingletons.bottomSpacer)
        }
    }
}

/** Titre de section de l'accueil. */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        color = NebTextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 6.dp),
    )
}

/** Ligne grisée d'une section vide. */
@Composable
internal fun EmptyRow(text: String) {
    Text(text, color = NebTextTertiary, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
}

@Composable
private fun HomeRow(title: String, subtitle: String, avatar: String?, badge: Int, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SenderAvatar(avatar, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = NebTextSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Le total des non-lus ; rien quand il n'y en a pas.
        if (badge > 0) {
            Spacer(Modifier.width(8.dp))
            Text(
                if (badge > 99) "99+" else badge.toString(),
                modifier = Modifier.background(NebBlue, CircleShape).padding(horizontal = 7.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
