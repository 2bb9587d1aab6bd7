/*
 * Exercises the telex screens against the local test server, with a raw OkHttp client playing the
 * other party. It posts sends and read marks with a bearer session token, and it opens a websocket
 * to show that party online and typing. Small helpers wait for semantics nodes before touching
 * them, open a conversation through the new-conversation dialog, and type then send a message. The
 * tests cover the conversation list and account switching, end-to-end sends with receipts,
 * presence and a bot reply, and the plain-mail fallback that restores the draft when a send is
 * refused.
 */
package com.velnerio.telexo.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.velnerio.telexo.AppTest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocketListener
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    private val http = OkHttpClient()
    private fun authed(s: Seed, path: String) =
        Request.Builder().url(server.origin + path).header("Authorization", "Bearer ${server.sessionToken(s.email)}")
    private fun api(s: Seed, path: String, json: String) = http.newCall(
        authed(s, path).post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { check(it.isSuccessful) }
    private fun telex(from: Seed, to: String, body: String) =
        api(from, "/api/accounts/${from.accountId}/send", """{"to":"$to","subject":"Telex","body":"$body"}""")

    private fun node(m: SemanticsMatcher) = m.let {
        // Waits up to 15 s for a match and returns the first one, so a text shown twice does not
        // break the lookup.
        rule.waitUntil(15_000) { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(it)[0]
    }
    /**
     * Counts in the unmerged tree, so text inside a merged row is counted as its own node.
     */
    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m, true).fetchSemanticsNodes().size
    private fun tap(desc: String) = node(hasContentDescription(desc)).performClick()
    private fun open(addr: String) {
        tap("Nouvelle conversation")
        waitText("Adresse")
        rule.onNode(hasSetTextAction()).performTextReplacement(addr)
        node(hasText("Ouvrir") and hasClickAction()).performClick()
    }
    private fun say(text: String) {
        waitText("Message")
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        tap("Envoyer")
    }

    @Test fun listShowsBadgesAndOwnPreviewSwitchesAccountsAndNewConversationSuggestsContacts() {
        val (alice, bob) = seed("alice") to seed("bob")
        server.receiveMail(bob.address, alice.address, "Telex", "Salut")
        server.receiveMail(bob.address, alice.address, "Telex", "Tu es là ?")
        telex(alice, "paul@example.org", "Bonjour Paul")
        api(alice, "/api/contacts", """{"email":"carol@chat.example","name":"Carole Martin"}""")
        server.createMailAccount(alice.email, "alice.pro@chat.example", alice.key)
        server.receiveMail("zoe@chat.example", "alice.pro@chat.example", "Telex", "Coucou pro")
        launchAs(alice)
        waitTag("nav-telex").performClick()
        // Two unread telexes give a badge of 2 with the latest body as preview, and a known chat
        // address shows as its local part.
        node(hasText("bob") and hasText("Tu es là ?") and hasText("2"))
        // The user's own last message is previewed with the Vous prefix.
        node(hasText("paul@example.org") and hasText("Vous : Bonjour Paul"))

        tap("Nouvelle conversation")
        waitText("Adresse")
        rule.onNode(hasSetTextAction()).performTextReplacement("c")
        rule.waitForIdle()
        // With one letter typed the contact is not suggested, and with two it is.
        assertTrue(count(hasText("Carole Martin")) == 0)
        rule.onNode(hasSetTextAction()).performTextReplacement("ca")
        node(hasText("Carole Martin") and hasText("carol@chat.example")).performClick()
        node(hasText("Ouvrir") and hasClickAction()).performClick()
        waitText("Chiffré de bout en bout : seuls vous deux pouvez lire ce fil.")
        waitText("Carole Martin")
        tap("Retour")

        tap("Changer de compte")
        waitText("alice.pro@chat.example").performClick()
        node(hasText("zoe") and hasText("Coucou pro"))
        server.close()
        // Stopping the server must surface the offline state on the list.
        waitText("hors ligne")
    }

    @Test fun telexGoesE2EGetsReadReceiptLiveReplyTypingAndBotPreview() {
        val (alice, bob) = seed("alice") to seed("bob")
        launchAs(alice)
        waitTag("nav-telex").performClick()
        waitText("Aucune conversation")
        open(bob.address)
        say("Bonjour Bob")
        waitText("Bonjour Bob")
        waitFor(hasContentDescription("Chiffré de bout en bout"))
        // One check mark after delivery, then two once the recipient marks the thread read through
        // the API.
        waitText("✓")
        api(bob, "/api/accounts/${bob.accountId}/chat/read", """{"contact":"${alice.address}"}""")
        waitText("✓✓")

        // An empty listener is enough, because the open socket itself makes the other party appear
        // online.
        val ws = http.newWebSocket(authed(bob, "/ws?account=${bob.accountId}").build(), object : WebSocketListener() {})
        waitText("En ligne")
        ws.send("""{"type":"typing","to":"${alice.address}"}""")
        waitText("Écrit…")
        telex(bob, alice.address, "Réponse de Bob")
        waitText("Réponse de Bob")
        ws.close(1000, null)

        tap("Retour")
        open("echo@bot.chat.example")
        waitText("BOT")
        val sent = "Bonjour robot"
        say(sent)
        // Matches text longer than two characters that is a strict prefix of the sent text,
        // meaning a partly shown reply.
        val preview = SemanticsMatcher("aperçu") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.length > 2 && it.text != sent && sent.startsWith(it.text) }
        }
        val locks = hasContentDescription("Chiffré de bout en bout")
        // Waits until either a partial preview appears or the sent text shows twice with only the
        // outgoing bubble locked.
        rule.waitUntil(15_000) { count(preview) > 0 || count(hasText(sent)) == 2 && count(locks) == 1 }
        rule.waitUntil(15_000) { count(locks) == 2 }
        // Once both bubbles carry the lock, no partial text may remain.
        assertTrue(count(preview) == 0)
    }

    @Test fun plainAddressGoesAsMailThreadKeepsTapsAndRefusedSendRestoresDraft() {
        launchAs(seed("alice"))
        waitTag("nav-telex").performClick()
        waitText("Aucune conversation")
        open("paul@example.org")
        waitText("Vos messages partiront en email classique.")
        waitText("Contact email")
        // Tapping new conversation while a thread is open opens no dialog, so no Ouvrir button
        // appears.
        rule.onNode(hasContentDescription("Nouvelle conversation")).performClick()
        rule.waitForIdle()
        assertTrue(count(hasText("Ouvrir")) == 0)
        say("Bonjour Paul")
        waitText("Bonjour Paul")
        waitFor(hasContentDescription("Parti en email"))

        tap("Retour")
        // A blank bracketed local part makes the send fail, the error is shown, and the typed text
        // returns to the input.
        open("< >@example.org")
        say("Raté")
        waitText("Échec : ", substring = true)
        node(hasSetTextAction() and hasText("Raté"))
    }
}
