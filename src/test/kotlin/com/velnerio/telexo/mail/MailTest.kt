/*
 * Runs end-to-end mail tests against the local server. Helpers send through MailDeliver as one
 * seed and read back as another with the reader's own unwrapped message key, and UI flows cover
 * folders, swipes, reading, attachments, replies and compose. Each helper switches the shared
 * SessionStore to a seed before bootstrapping a fresh MailStore, so everything after that acts as
 * that user. Swipe and refresh helpers poll the server or the folder list until counts settle. One
 * test holds server answers with latches to prove that answers for an account no longer selected
 * are dropped.
 */
package com.velnerio.telexo.mail

import android.content.Intent
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.velnerio.telexo.AppTest
import com.velnerio.telexo.auth.SessionStore
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

class MailTest : AppTest() {
    private fun session(s: Seed) {
        // SessionStore is used as one shared object, so logging in here replaces the session for
        // every later call in the test.
        SessionStore.init(context)
        SessionStore.login(server.sessionToken(s.email), s.key)
    }

    private fun send(from: Seed, to: String, subject: String, body: String, cc: String? = null,
                     atts: List<MailApi.OutgoingAttachment> = emptyList()) = runBlocking {
        session(from)
        val store = MailStore().also { it.bootstrap() }
        // Every helper send must go end-to-end, so a plain delivery fails the test at the send.
        assertTrue(MailDeliver.deliver(store, to, cc, subject = subject, bodyHtml = body, attachments = atts).e2e)
    }

    /** Subject and body of [subject]'s copy in [reader]'s INBOX, read with the reader's own key. */
    private fun readAs(reader: Seed, subject: String): Triple<TelexoMessage, String, String> = runBlocking {
        session(reader)
        val store = MailStore().also { it.bootstrap() }
        // Subjects are compared after store.subject decrypts them, since the stored copy may be
        // ciphertext.
        val s = MailApi.messages(reader.accountId, folder = "INBOX").first { store.subject(it) == subject }
        val m = MailApi.message(reader.accountId, s.id)
        // The per-message key is unwrapped with the reader's private key only when the message
        // carries one, and otherwise stays null.
        val key = m.enc_key?.let { MailCrypto.unwrapMessageKey(it, store.privateKey!!) }
        // Returns the raw message with its decrypted subject and body, so callers can check both
        // the stored form and the readable text.
        Triple(m, MailCrypto.decryptField(m.subject_encrypted, m.enc_v, key), MailCrypto.decryptField(m.body_encrypted, m.enc_v, key))
    }

    /**
     * Signs in through the UI and opens the mail tab.
     */
    private fun openMail(s: Seed) { launchAs(s); waitTag("nav-mail").performClick() }
    private fun click(text: String) = waitText(text).performClick()
    /**
     * Uses the activity's back dispatcher so that the screen handles back exactly as a system
     * press would.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /** Waits until a swipe's request has reached the server: leaving the list cancels its calls. */
    private fun settled(s: Seed, folder: String, check: (TelexoFolder) -> Boolean) =
        rule.waitUntil(15_000) { runBlocking { MailApi.folders(s.accountId) }.first { it.name == folder }.let(check) }
    /** Back to the folders, refreshed until the inbox badge reads [n]. */
    private fun refreshUntil(n: String): SemanticsNodeInteraction {
        back()
        val m = hasText("Boîte de réception") and hasText(n) and hasClickAction()
        // Each poll that misses taps refresh, so the badge is fetched again until it reads n or 15
        // s pass.
        rule.waitUntil(15_000) {
            rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
                .also { if (!it) rule.onNode(hasContentDescription("Rafraîchir")).performClick() }
        }
        return rule.onNode(m)
    }
    /**
     * Waits for the text, then returns the clickable row containing it, which is the node that
     * swipes act on.
     */
    private fun row(text: String) = waitText(text).let { rule.onNode(hasText(text) and hasClickAction()) }
    private fun inbox(n: String) = (hasText("Boîte de réception") and hasText(n) and hasClickAction()).let { m ->
        rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(m)
    }
    private fun field(tag: String) = rule.onNode(hasTestTag(tag))

    @Test fun foldersShowUnreadBadgesQuotaAndSwitchAccounts() {
        val alice = seed("alice")
        server.createMailAccount(alice.email, "alice2@chat.example", alice.key)
        repeat(2) { server.receiveMail("Zoé <zoe@ext.example>", alice.address, "Salut $it", "Bonjour") }
        server.receiveMail("zoe@ext.example", "alice2@chat.example", "Autre", "Bonjour")
        openMail(alice)
        // Two messages to the first address make its inbox badge read 2, and switching to the
        // second address shows 1.
        inbox("2")
        click("Compte")
        click("alice2@chat.example")
        inbox("1")
        // The quota line must mention a limit of 1L shl 30 bytes formatted by the platform, and it
        // is reached by scrolling the folder list.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("sur ${Formatter.formatFileSize(context, 1L shl 30)}", substring = true))
    }

    @Test fun aLateAnswerForTheAccountLeftIsNotKept() = runBlocking {
        val alice = seed("alice")
        server.createMailAccount(alice.email, "alice2@chat.example", alice.key)
        session(alice)
        MailApi.addExternal(alice.accountId, MailApi.NewExternalAccount("moi@ext.example", null, "imap.ext.example",
            993, true, "smtp.ext.example", 465, true, "moi", "motdepasse"))
        val store = MailStore().also { it.bootstrap() }
        // The first account is the seed's own and the second the one created above. A separate
        // store selects the second to get the key expected after each race.
        val (first, second) = store.accounts
        val secondKey = MailStore().also { it.bootstrap(); it.select(second) }.privateKey
        // The first account's key, then its reloaded boxes, arrive after the second account was chosen.
        for ((path, call) in listOf<Pair<String, suspend () -> Unit>>("keys" to { store.select(first) }, "external" to { store.reloadExternals() })) {
            store.select(first)
            // Registering a latch under the request path makes the server hold that answer until
            // countDown.
            val gate = CountDownLatch(1).also { server.held["/api/accounts/${first.id}/$path"] = it }
            // UNDISPATCHED runs the call up to its first suspension at once, so the held request
            // is already in flight before the second account is selected.
            val late = launch(start = CoroutineStart.UNDISPATCHED) { call() }
            store.select(second)
            gate.countDown()
            late.join()
            // After the held answer arrives, the store must still show the second account, its key
            // and no external boxes, since the box was added to the first.
            assertEquals(second, store.current)
            assertEquals(secondKey, store.privateKey)
            assertEquals(emptyList<TelexoExternalAccount>(), store.externals)
        }
    }

    @Test fun listDecryptsSubjectsAndSwipesToTrashDeleteAndToggleRead() {
        val (alice, bob) = seed("alice") to seed("bob")
        send(bob, alice.address, "Secret chiffré", "Corps")
        server.receiveMail("zoe@ext.example", alice.address, "Publicité", "Achetez")
        openMail(alice)
        inbox("2").performClick()
        // Swiping right toggles read, so the unread count falls from 2 to 1, and the later second
        // swipe brings it back to 2.
        row("Secret chiffré").performTouchInput { swipeRight() }
        settled(alice, "INBOX") { it.unread == 1 }
        // One swipe toggles once: the list goes idle and the flag stays.
        rule.waitForIdle()
        assertEquals(1, runBlocking { MailApi.folders(alice.accountId) }.first { it.name == "INBOX" }.unread)
        refreshUntil("1").performClick()
        row("Secret chiffré").performTouchInput { swipeRight() }
        settled(alice, "INBOX") { it.unread == 2 }
        refreshUntil("2").performClick()
        // Swiping left in the inbox moves the message to Trash, and swiping it again inside Trash
        // deletes it, leaving Trash empty.
        row("Publicité").performTouchInput { swipeLeft() }
        waitGone("Publicité")
        settled(alice, "Trash") { it.total == 1 }
        refreshUntil("1")
        click("Corbeille")
        row("Publicité").performTouchInput { swipeLeft() }
        waitGone("Publicité")
        settled(alice, "Trash") { it.total == 0 }
        back()
        click("Corbeille")
        waitText("Aucun message")
    }

    @Test fun readsE2EMessageOpensAttachmentAndPreparesReplies() {
        val (alice, bob) = seed("alice") to seed("bob")
        val carol = seed("carol")
        val bytes = "contenu secret".toByteArray()
        // The cc holds a third reader and the sender, so the reply-all check later expects the
        // third reader in cc.
        send(bob, alice.address, "Rapport", "Ligne un<br>Ligne deux", cc = "${carol.address}, ${bob.address}",
            atts = listOf(MailApi.OutgoingAttachment("notes.txt", "text/plain", bytes)))
        openMail(alice)
        click("Boîte de réception")
        click("Rapport")
        waitTag("mail-body")
        field("mail-subject").assert(hasText("Rapport"))
        scenario!!.onActivity { a ->
            val html = shadowOf(findWebView(a.window.decorView)!!).lastLoadDataWithBaseURL.data
            assertTrue(html, html.contains("Ligne un<br>Ligne deux"))
        }
        waitTag("mail-attachment").performClick()
        var intent: Intent? = null
        rule.waitUntil(15_000) {
            // Drains every started activity on each poll and keeps the first ACTION_VIEW seen, so
            // an intent found earlier is not lost.
            intent = generateSequence { shadowOf(context as android.app.Application).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_VIEW } ?: intent
            intent != null
        }
        // The opened URI must serve the decrypted attachment bytes, not the stored ciphertext.
        assertArrayEquals(bytes, context.contentResolver.openInputStream(intent!!.data!!)!!.readBytes())

        field("mail-reply").performClick()
        // The reply quotes each body line with a marker after an attribution line, leaves blank
        // lines above it, and goes to the sender with a Re: subject.
        waitTag("compose-body").assert(hasText("a écrit :\n> Ligne un\n> Ligne deux", substring = true))
        field("compose-body").assert(hasText("\n\nLe ", substring = true))
        field("compose-to").assert(hasText(bob.address))
        field("compose-subject").assert(hasText("Re: Rapport"))
        back()
        field("mail-reply-all").performClick()
        // Reply-all carries the other recipients into cc.
        waitTag("compose-cc").assert(hasText(carol.address))
    }

    @Test fun composeGoesE2EOnlyWhenEveryRecipientHasAKey() {
        val (alice, bob) = seed("alice") to seed("bob")
        val carol = seed("carol")
        openMail(alice)
        click("Boîte de réception")
        rule.onNode(hasContentDescription("Nouveau")).performClick()
        waitTag("compose-send").performClick()
        // Sending with no recipient is refused in place with an error.
        waitTag("compose-error").assert(hasText("Indiquez au moins un destinataire."))
        compose("${bob.address}, ${carol.address}", "Chiffré", "Texte secret")
        rule.onNode(hasContentDescription("Nouveau")).performClick()
        // One recipient without a key makes the whole message go in clear, even for the recipient
        // who has one.
        compose("${bob.address}, personne@chat.example", "En clair", "Texte lisible")
        scenario!!.close()
        for (reader in listOf(bob, carol)) {
            val (m, subject, body) = readAs(reader, "Chiffré")
            // Version 1 and a stored subject that differs from the original show the copy is
            // ciphertext, yet it decrypts to the original for each reader.
            assertEquals(1, m.enc_v)
            assertNotEquals("Chiffré", m.subject_encrypted)
            assertEquals("Chiffré" to "Texte secret", subject to body)
        }
        val (m, _, body) = readAs(bob, "En clair")
        // The plain message's stored subject is the readable text itself.
        assertEquals("En clair" to "Texte lisible", m.subject_encrypted to body)
    }

    private fun compose(to: String, subject: String, body: String) {
        waitTag("compose-to").performTextReplacement(to)
        field("compose-subject").performTextReplacement(subject)
        field("compose-body").performTextReplacement(body)
        field("compose-send").performClick()
        // Sending is done once the send button has left the screen.
        rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag("compose-send")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null.
     */
    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }
}
