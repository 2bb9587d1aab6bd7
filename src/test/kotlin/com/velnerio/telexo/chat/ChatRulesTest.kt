/*
 * Pins the chat text rules: address extraction, HTML escaping and flattening to text, contact
 * initials, and display names. One delivery checks that escaping happens before newlines become br
 * tags. The display-name checks read ContactsStore, so they sign in, add contacts and refresh
 * first, then clear the store so that later tests start empty.
 */
package com.velnerio.telexo.chat

import com.velnerio.telexo.AppTest
import com.velnerio.telexo.mail.MailStore
import com.velnerio.telexo.shared.ContactsApi
import com.velnerio.telexo.shared.ContactsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatRulesTest : AppTest() {
    @Test fun addressesAndHtmlTextRules() {
        // The bracketed address wins over the display name and is trimmed and lower-cased, and
        // null gives an empty string.
        assertEquals("bob@x.org", ChatStore.emailOf("  Bob <Bob@X.org> "))
        assertEquals("a@b.c", ChatStore.emailOf(" A@B.c "))
        assertEquals("", ChatStore.emailOf(null))
        // Existing entities are escaped again, so &lt; turns into &amp;lt;, and double quotes are
        // escaped as well.
        assertEquals("a&lt;b &amp;lt; &quot;c&quot;&gt;", ChatStore.escapeHtml("a<b &lt; \"c\">"))
        // Style, script and comment blocks are dropped, tags are stripped and entities decoded,
        // and a run of three br tags collapses to one blank line.
        assertEquals("Bonjour & toi\n\nSuite",
            ChatStore.htmlToText("<style>p{color:red}</style><script>x()</script><!-- note --><p>Bonjour &amp; <b>toi</b></p><br><br><br><p>Suite</p>"))
        assertEquals("texte brut", ChatStore.htmlToText("  texte brut \n"))
    }

    @Test fun sentTextIsEscapedBeforeLineBreaksBecomeBr() {
        val alice = seed("alice")
        signIn(alice)
        val sent = runBlocking {
            // The unconfined scope runs work launched by the store on the calling thread until it
            // first suspends.
            val store = ChatStore(MailStore(), CoroutineScope(Dispatchers.Unconfined)).also { it.mail.bootstrap() }
            store.deliver("paul@example.org", "a<b\nc")
            // Reads the stored body raw from the last message of the only conversation, bypassing
            // any UI formatting.
            ChatApi.conversations(alice.accountId).single().last!!.body_encrypted
        }
        assertEquals("a&lt;b<br>c", sent)
    }

    @Test fun initialsAndDisplayNames() {
        assertEquals("PN", contactInitials("prenom.nom@chat.example"))
        // Dots split the local part and empty pieces are skipped: two pieces give their first
        // letters, one piece its first two letters, none gives a question mark.
        assertEquals("AB", contactInitials("a..b_c@x.org"))
        assertEquals("JO", contactInitials("jo@x.org"))
        assertEquals("?", contactInitials("@x.org"))
        signIn(seed("alice"))
        runBlocking {
            ContactsApi.add("Carol@Chat.example", "Carole", null, null)
            // A blank name counts as no name, so the address itself is shown.
            ContactsApi.add("paul@example.org", " ", null, null)
            ContactsStore.refresh()
        }
        assertEquals("Carole", contactDisplayName("carol@chat.example"))
        assertEquals("paul@example.org", contactDisplayName("paul@example.org"))
        // Unknown addresses on chat.example or its subdomains show their local part, while other
        // domains, even ones that only start with it, show the full address.
        assertEquals("bob", contactDisplayName("bob@chat.example"))
        assertEquals("echo", contactDisplayName("echo@bot.chat.example"))
        assertEquals("bob@chat.example.org", contactDisplayName("bob@chat.example.org"))
        ContactsStore.clear()
    }
}
