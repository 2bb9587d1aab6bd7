/*
 * Hosts the signed-in app: one MailStore and one ChatStore kept for the whole composition, a
 * current AppScreen, two overlay flags, and a column that shows exactly one screen above an
 * optional NavigationBar. Every tab change is a plain assignment to screen, while openTelex also
 * switches account and opens a thread inside the composition scope. The effects must respect an
 * order: chat.bootstrap finishes before push routes are consumed, foreground returns after the
 * first one reach chat.appResumed, PushRouter.openContact tracks the visible thread, and leaving
 * the composition stops the socket.
 */
package com.velnerio.telexo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.velnerio.telexo.chat.ChatStore
import com.velnerio.telexo.chat.ChatThreadScreen
import com.velnerio.telexo.chat.ConversationsScreen
import com.velnerio.telexo.home.HomeScreen
import com.velnerio.telexo.mail.ExternalAccountsScreen
import com.velnerio.telexo.mail.MailScreen
import com.velnerio.telexo.mail.MailStore
import com.velnerio.telexo.push.PushRouter
import com.velnerio.telexo.search.SearchScreen
import com.velnerio.telexo.search.SearchStore
import com.velnerio.telexo.ui.theme.NebGray1
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** Les écrans de l'app connectée. */
private enum class AppScreen { HOME, TELEX, MAIL, SEARCH, SETTINGS }

/**
 * L'app connectée : un MailStore et un ChatStore pour toute la session, un SearchStore neuf
 * à chaque ouverture de la recherche (son index se construit une fois par store),
 * l'accueil au départ et une barre de navigation. Les écrans qui ont leur propre retour
 * (Mail, Recherche, un fil ouvert, Contacts, boîtes externes) s'affichent sans la barre.
 */
@Composable
fun TelexoApp() {
    // Tied to the composition, so coroutines started here, and by ChatStore and SearchStore which
    // receive it, are cancelled when TelexoApp leaves.
    val scope = rememberCoroutineScope()
    val mail = remember { MailStore() }
    // ChatStore gets this same MailStore, so an account picked through mail.select is the one chat
    // works on after onAccountChanged.
    val chat = remember { ChatStore(mail, scope) }
    var screen by remember { mutableStateOf(AppScreen.HOME) }
    // Kept as MutableState objects, not delegated vars, because SettingsScreen and
    // ShowContactsOnClick receive them whole and set them.
    val showContacts = remember { mutableStateOf(false) }
    val showExternal = remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Ouvre le fil d'un contact dans l'onglet Telex, sur son compte s'il est donné.
    fun openTelex(contact: String, accountId: String? = null) {
        screen = AppScreen.TELEX
        scope.launch {
            // The account switch and onAccountChanged finish before openThread, so the thread
            // opens on the right account; an id naming the current account or no listed account
            // leaves the current one in place.
            mail.accounts.find { it.id == accountId && it != mail.current }?.let { mail.select(it); chat.onAccountChanged() }
            chat.openThread(contact)
        }
    }

    LaunchedEffect(Unit) {
        // Runs before the collect below, so a route set before the accounts are loaded waits in
        // PushRouter.pending until bootstrap returns.
        chat.bootstrap()
        // Une notification touchée : traitée une fois les comptes chargés, puis effacée.
        PushRouter.pending.filterNotNull().collect { route ->
            if (route.kind == "telex" && route.contact != null) openTelex(route.contact)
            else if (route.kind == "mail") screen = AppScreen.MAIL
            // Clearing the route stops it from being handled twice; filterNotNull then skips this
            // null. Telex routes carry only a contact, so they open on the current account.
            PushRouter.pending.value = null
        }
    }
    // Retour au premier plan : le premier ON_START (celui de l'ouverture) est ignoré.
    DisposableEffect(lifecycle) {
        // Recreated each time the effect restarts, so a new lifecycle also has its first ON_START
        // ignored.
        var started = false
        // Example: launching gives ON_START, which only sets started; going to the background and
        // back gives a second ON_START, which calls chat.appResumed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) { if (started) chat.appResumed(); started = true }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Pas de notification pour le fil affiché.
    LaunchedEffect(chat.openContact, screen) {
        // Set to null on any other tab even while chat.openContact stays set, so notifications for
        // that contact come back once the Telex tab is left.
        PushRouter.openContact = chat.openContact.takeIf { screen == AppScreen.TELEX }
    }
    // Session fermée ou verrouillée : le socket s'arrête et plus aucun fil n'est ouvert.
    DisposableEffect(Unit) {
        // The key is Unit, so this runs only when TelexoApp leaves the composition, not on tab
        // changes.
        onDispose { chat.socket.stop(); PushRouter.openContact = null }
    }

    val overlay = showContacts.value || showExternal.value
    // Disabled on Home with no overlay, so back then goes to the activity's default handling.
    BackHandler(enabled = overlay || screen != AppScreen.HOME) {
        // Overlays close first and keep screen as it was: Contacts opened from Profile returns to
        // Profile on one back and reaches Home on the next.
        if (overlay) { showContacts.value = false; showExternal.value = false } else screen = AppScreen.HOME
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            // Branch order matters: an open overlay hides whatever screen is selected underneath.
            when {
                showContacts.value -> ContactsScreen(onClose = { showContacts.value = false })
                showExternal.value -> ExternalAccountsScreen(mail, onClose = { showExternal.value = false })
                screen == AppScreen.HOME -> HomeScreen(mail, onOpenTelex = { openTelex(it.contact, it.account_id) }, onOpenMail = { screen = AppScreen.MAIL })
                screen == AppScreen.TELEX -> {
                    // Le fil se dessine par-dessus la liste, qui reste composée : ce qu'elle a
                    // lancé (ouverture d'un fil) n'est pas annulé ; le fil garde pour lui les touchers.
                    ConversationsScreen(chat, onSearch = { screen = AppScreen.SEARCH })
                    if (chat.openContact != null) Box(Modifier.fillMaxSize().pointerInput(Unit) {}) { ChatThreadScreen(chat) }
                }
                screen == AppScreen.MAIL -> MailScreen(onClose = { screen = AppScreen.HOME }, onSearch = { screen = AppScreen.SEARCH })
                // The remember belongs to this branch, so leaving Search drops the store. A
                // conversation picked from search opens without an account id.
                screen == AppScreen.SEARCH -> SearchScreen(remember { SearchStore(mail, scope) }, onClose = { screen = AppScreen.HOME }, onOpenConversation = { openTelex(it) })
                else -> SettingsScreen(mail, showContacts, showExternal, onClose = { screen = AppScreen.HOME })
            }
        }
        // Must list the same cases whose screens supply their own close or back; Telex with no
        // open contact still shows the bar, and with one open it does not.
        val full = overlay || screen == AppScreen.MAIL || screen == AppScreen.SEARCH || (screen == AppScreen.TELEX && chat.openContact != null)
        if (!full) {
            NavigationBar(containerColor = NebGray1) {
                NavItem("Accueil", Icons.Filled.Home, "nav-home", screen == AppScreen.HOME) { screen = AppScreen.HOME }
                NavItem("Telex", Icons.AutoMirrored.Filled.Chat, "nav-telex", screen == AppScreen.TELEX) { screen = AppScreen.TELEX }
                // Mail and Search are never marked selected because those screens hide the bar.
                NavItem("Mail", Icons.Filled.Email, "nav-mail", false) { screen = AppScreen.MAIL }
                NavItem("Recherche", Icons.Filled.Search, "nav-search", false) { screen = AppScreen.SEARCH }
                // Contacts does not change screen; its click handler is built from showContacts,
                // so the tab underneath stays as it was.
                NavItem("Contacts", Icons.Filled.People, "nav-contacts", false, ShowContactsOnClick(showContacts))
                NavItem("Profil", Icons.Filled.Person, "nav-settings", screen == AppScreen.SETTINGS) { screen = AppScreen.SETTINGS }
            }
        }
    }
}

/**
 * One bar entry; the icon has no content description because the label supplies the text, and tag
 * is the test tag the UI tests look up.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.NavItem(label: String, icon: ImageVector, tag: String, selected: Boolean, onClick: () -> Unit) {
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null) },
        label = { Text(label, fontSize = 10.sp, maxLines = 1) },
        modifier = Modifier.testTag(tag),
    )
}
