/*
 * Drives the search screen end to end against the in-memory server. Messages are seeded either by
 * signing in as a sender and delivering through the app's own MailDeliver (send), or by injecting
 * outside mail on the server; the app is then launched as the recipient and queries are typed into
 * the screen's single text field. The helpers wrap the compose rule: search replaces the whole
 * query, shows and hides wait for texts to appear or vanish, and top reads a node's height on
 * screen for ordering checks. Two further tests call SearchStore directly: one checks that the
 * build for a newly selected account wins over a build still waiting on the network, the other
 * checks text folding and conversation keys.
 */
package com.velnerio.telexo.search

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.velnerio.telexo.AppTest
import com.velnerio.telexo.auth.SessionStore
import com.velnerio.telexo.mail.MailApi
import com.velnerio.telexo.mail.MailDeliver
import com.velnerio.telexo.mail.MailStore
import com.velnerio.telexo.mail.TelexoSearchRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.plus
import kotlinx.coroutines.yield
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch

class SearchTest : AppTest() {
    /**
     * Each call signs SessionStore in as the sender with a fresh session token and bootstraps a
     * new MailStore, so consecutive sends from different users do not share a mail store.
     */
    private fun send(from: Seed, to: String, subject: String, body: String, cc: String? = null,
                     atts: List<MailApi.OutgoingAttachment> = emptyList()) = runBlocking {
        SessionStore.init(context)
        SessionStore.login(server.sessionToken(from.email), from.key)
        MailDeliver.deliver(MailStore().also { it.bootstrap() }, to, cc, subject = subject, bodyHtml = body, attachments = atts)
    }
    /**
     * performTextReplacement swaps the whole query instead of appending to it, so every call
     * starts a fresh search. onNode requires exactly one node with a set-text action.
     */
    private fun search(q: String) = rule.onNode(hasSetTextAction()).performTextReplacement(q)
    private fun chip(label: String) = waitText(label).performClick()
    /**
     * A smaller y means the node sits higher on screen; this is used to compare the order of hits.
     */
    private fun top(text: String) = waitText(text).fetchSemanticsNode().positionInRoot.y
    private fun shows(vararg texts: String) = texts.forEach { waitText(it) }
    private fun hides(vararg texts: String) = texts.forEach { waitGone(it) }

    @Test fun findsDecryptedTelexFiltersByOperatorsAndChipsAndOpensHits() {
        val (alice, bob) = seed("alice") to seed("bob")
        // Bob's telex has an empty subject, so only its body can match.
        send(bob, alice.address, "", "Rendez-vous près du moulin")
        server.receiveMail("Zoé <zoe@ext.example>", alice.address, "Kiosque fermé", "Désolé")
        // The outside cc address and the attachment put this message under MAILS, and it is the
        // only has:pj hit.
        send(bob, alice.address, "Plan d'accès", "Le kiosque est ici", cc = "paul@example.org",
            atts = listOf(MailApi.OutgoingAttachment("plan.txt", "text/plain", "plan".toByteArray())))
        launchAs(alice)
        waitTag("nav-search").performClick()
        waitText("3 messages indexés")
        // Reopened after a new mail, search indexes it too.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        server.receiveMail("Zoé <zoe@ext.example>", alice.address, "Horaires du phare", "Ouvert")
        waitTag("nav-search").performClick()
        waitText("4 messages indexés")
        search("phare")
        waitText("Horaires du phare")
        // A single letter still produces the local-search line, which is matched only as a
        // substring.
        search("k")
        waitText("Recherche locale : ", substring = true)

        // moulin matches only Bob's telex, so the TELEX header appears and MAILS does not.
        search("moulin")
        shows("TELEX", "Rendez-vous près du moulin")
        hides("MAILS")
        search("kiosque")
        shows("MAILS", "Plan d'accès")
        hides("TELEX")
        assertTrue(top("Kiosque fermé") < top("Plan d'accès"))
        // from: narrows the hits to Zoé's sender and has:pj narrows them to messages with
        // attachments; each combines with the plain word.
        search("from:zoe kiosque")
        hides("Plan d'accès")
        waitText("Kiosque fermé")
        search("kiosque has:pj")
        hides("Kiosque fermé")
        waitText("Plan d'accès")
        search("kiosque")
        // The chip filters the hits the same way as has:pj, without the operator appearing in the
        // query.
        chip("Pièces jointes")
        hides("Kiosque fermé")
        waitText("Plan d'accès")

        // bob matches both of Bob's messages; the Telex and Mails chips each keep only their own
        // section.
        search("bob")
        chip("Telex")
        shows("TELEX", "Rendez-vous près du moulin")
        hides("MAILS", "Plan d'accès")
        chip("Mails")
        shows("MAILS", "Plan d'accès")
        hides("TELEX", "Rendez-vous près du moulin")
        search("zzz")
        waitText("Aucun résultat")
        // The chip is reset to Tous so that both sections come back for the next query.
        chip("Tous")
        search("bob")
        // A mail hit opens the mail view; a telex hit opens a view marked end-to-end encrypted
        // that shows the decrypted body.
        waitText("Plan d'accès").performClick()
        waitTag("mail-subject").assert(hasText("Plan d'accès"))
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("Rendez-vous près du moulin").performClick()
        waitFor(hasContentDescription("Chiffré de bout en bout"))
        waitText("Rendez-vous près du moulin")
    }

    /**
     * The first account's search feed is held on a latch while the second account is selected and
     * prepared; the latch is then released and every build is joined. Only the second account's
     * message may end up in the index, so a build for the first account that finishes late must
     * not overwrite it.
     */
    @Test fun anAccountChosenDuringABuildIsIndexedInstead() = runBlocking {
        val alice = seed("alice")
        server.createMailAccount(alice.email, "alice2@chat.example", alice.key)
        server.receiveMail("zoe@ext.example", alice.address, "Première boîte", "Un")
        server.receiveMail("zoe@ext.example", "alice2@chat.example", "Seconde boîte", "Deux")
        signIn(alice)
        val mail = MailStore().also { it.bootstrap() }
        val builds = Job()
        // Builds run as children of their own Job, so the test can later wait for exactly those
        // builds.
        val store = SearchStore(mail, this + builds)
        // The server answers the first account's search request only once gate counts down.
        val gate = CountDownLatch(1).also { server.held["/api/accounts/${alice.accountId}/search"] = it }
        store.prepare()
        yield() // the first account's build waits on its feed
        mail.select(mail.accounts[1])
        store.prepare()
        // The gate is released only after the second prepare, so the first build's data arrives
        // while the second account is already selected.
        gate.countDown()
        builds.children.toList().joinAll()
        store.search("boîte")
        assertEquals(listOf("Seconde boîte"), store.hits.map { it.subject })
    }

    @Test fun foldAndConversationKeys() {
        assertEquals("echec ete a paris", SearchStore.fold("Échec ÉTÉ à Paris"))
        val store = SearchStore(MailStore(), CoroutineScope(Dispatchers.Unconfined))
        fun key(from: String, to: String, cc: String? = null, channel: String? = null, telex: Int = 1) = store.toEntry(
            TelexoSearchRow("1", from_addr = from, to_addr = to, cc_addr = cc, channel_id = channel, is_telex = telex),
            null, "a@x.org").convKey
        assertEquals("b@x.org,c@x.org", key("C <C@x.org>", "a@x.org, b@x.org", cc = "c@x.org"))
        // A channel id takes precedence and is prefixed with #, even for a row that is not a
        // telex.
        assertEquals("#42", key("b@x.org", "a@x.org", channel = "42", telex = 0))
        // When the only other address is the reader's own, compared without case, the key is that
        // address.
        assertEquals("a@x.org", key("a@x.org", "A@x.org"))
        // A plain mail without a channel has no key.
        assertNull(key("b@x.org", "a@x.org", telex = 0))
    }
}
