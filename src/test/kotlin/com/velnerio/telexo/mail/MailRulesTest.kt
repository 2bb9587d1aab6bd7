/*
 * Checks mail helpers that need no UI: address splitting, per-message RSA key wrapping, field and
 * attachment encryption, password-entry round trips, date parsing, folder-name parsing, and the
 * default external box derived from a stored account:box pair. Failures are asserted through their
 * exception messages, which are user-facing French texts. Changing a message in the code that
 * throws it therefore means changing it here too.
 */
package com.velnerio.telexo.mail

import android.util.Base64
import com.velnerio.telexo.AppTest
import com.velnerio.telexo.shared.E2ECrypto
import com.velnerio.telexo.shared.PassEntryData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.security.KeyPairGenerator
import java.time.Instant

class MailRulesTest : AppTest() {
    @Test fun addressesAreSplitAndNormalised() {
        assertEquals(listOf("bob@x.org", "carol@y.org", "d@z.org"),
            MailDeliver.splitAddrs("Bob <Bob@X.org>; carol@Y.org , ,\"D\" < d@z.org >"))
        assertEquals(emptyList<String>(), MailDeliver.splitAddrs(null))
        assertEquals("a@b.c", MailDeliver.emailOf("  A <A@B.c> "))
        assertEquals("", MailDeliver.emailOf(null))
    }

    @Test fun messageKeysWrapForTheirOwnerOnly() {
        // Two independent pairs: one to receive, and one whose private key must fail to unwrap.
        val gen = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val (mine, other) = gen.generateKeyPair() to gen.generateKeyPair()
        val spki = Base64.encodeToString(mine.public.encoded, Base64.NO_WRAP)
        val raw = MailCrypto.newMessageKey()
        // A key wrapped for the public key comes back byte-identical through the matching private
        // key.
        assertArrayEquals(raw, MailCrypto.unwrapMessageKey(MailCrypto.wrapMessageKey(raw, spki), mine.private).encoded)
        // The wrong private key, a wrapped 16-byte value and non-base64 input all fail with the
        // same message.
        for (bad in listOf(
            { MailCrypto.unwrapMessageKey(MailCrypto.wrapMessageKey(raw, spki), other.private) },
            { MailCrypto.unwrapMessageKey(MailCrypto.wrapMessageKey(ByteArray(16), spki), mine.private) },
            { MailCrypto.unwrapMessageKey("pas du base64 !", mine.private) },
        )) assertEquals("Clé du message indéchiffrable.", runCatching(bad).exceptionOrNull()?.message)
        // A public key that does not decode fails with its own message, distinct from unwrap
        // failures.
        assertEquals("Clé publique du destinataire illisible.",
            runCatching { MailCrypto.wrapMessageKey(raw, "AAAA") }.exceptionOrNull()?.message)
    }

    @Test fun fieldsAndEntriesRoundTripAndShortOrForeignValuesStay() {
        val key = E2ECrypto.key(Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP))!!
        val otherKey = E2ECrypto.key(Base64.encodeToString(ByteArray(32), Base64.NO_WRAP))!!
        // A 16-byte value yields no key, while the 32-byte values above do.
        assertNull(E2ECrypto.key(Base64.encodeToString(ByteArray(16), Base64.NO_WRAP)))
        val enc = E2ECrypto.encryptField("Réunion à 9 h", key)
        assertEquals("Réunion à 9 h", E2ECrypto.decryptField(enc, key))
        // MailCrypto.decryptField decrypts at version 1, returns the text unchanged at version 0,
        // and turns null into an empty string.
        assertEquals("Réunion à 9 h", MailCrypto.decryptField(enc, 1, key))
        assertEquals(enc, MailCrypto.decryptField(enc, 0, key))
        assertEquals("", MailCrypto.decryptField(null, 1, key))
        // Under a different key, plain text, non-base64 input and foreign ciphertext all come back
        // unchanged instead of throwing.
        for (v in listOf("Bonjour", "pas du base64 !", enc)) assertEquals(v, E2ECrypto.decryptField(v, otherKey))
        val bytes = byteArrayOf(0, 1, 2, -1)
        assertArrayEquals(bytes, MailCrypto.decryptAttachment(E2ECrypto.encryptData(bytes, key), key))
        // Attachments, unlike fields, throw when the key does not match.
        assertEquals("Contenu du message indéchiffrable.",
            runCatching { MailCrypto.decryptAttachment(E2ECrypto.encryptData(bytes, key), otherKey) }.exceptionOrNull()?.message)
        val entry = PassEntryData("Banque", "https://b.example", "moi", "s3cret", "", "JBSWY3DP")
        assertEquals(entry, E2ECrypto.decryptEntry(E2ECrypto.encryptEntry(entry, key), key))
        // An undecodable entry gives a placeholder entry with an error title rather than an
        // exception.
        assertEquals("Erreur de déchiffrement", E2ECrypto.decryptEntry("pas du json", key).title)
    }

    @Test fun datesFoldersAndDefaultMailbox() {
        // Both the space-separated and the ISO forms parse as UTC, and text that is not a date
        // gives null.
        assertEquals(Instant.parse("2026-07-31T14:35:09Z"), MailDate.parse("2026-07-31 14:35:09"))
        assertEquals(Instant.parse("2026-07-31T14:35:09Z"), MailDate.parse("2026-07-31T14:35:09Z"))
        assertNull(MailDate.parse("hier"))
        val ext = TelexoFolder("EXT:x-9:Archives:2024")
        // After the EXT prefix, the first segment is the account id and the rest, colons included,
        // is the bare name.
        assertEquals(listOf("x-9", "Archives:2024"), listOf(ext.extAccountId, ext.bareName))
        assertEquals("Boîte de réception", TelexoFolder("EXT:x9:INBOX").displayName)
        assertEquals("Toutes les boîtes", TelexoFolder("ALL").displayName)
        // Folders without the EXT prefix have no external account id.
        assertNull(TelexoFolder("Sent").extAccountId)

        val alice = seed("alice")
        signIn(alice)
        val store = MailStore()
        runBlocking {
            store.bootstrap()
            // Only the signed-in account's id followed by exactly one more segment selects an
            // external id. Another account's id, extra segments or null leave it null.
            for ((box, id) in listOf("${alice.accountId}:x9" to "x9", "autre:x9" to null, "${alice.accountId}:x9:y" to null, null to null)) {
                store.setDefaultMailbox(box)
                assertEquals(box, id, store.defaultExternalId)
            }
        }
    }
}
