/*
 * Sends one outgoing message for the store's current account, either end-to-end encrypted through
 * ChatApi.sendE2E or as plain mail through MailApi.send. deliver first gathers and deduplicates
 * every address from to, cc and bcc through splitAddrs and emailOf. When an external id is given,
 * it sends plain mail right away. Otherwise it fetches the sender's public key and every
 * recipient's key, and falls back to plain sending when a lookup fails or any key is missing.
 */
package com.velnerio.telexo.mail

import com.velnerio.telexo.chat.ChatApi
import com.velnerio.telexo.chat.isTelexoAddress
import com.velnerio.telexo.shared.E2ECrypto
import javax.crypto.spec.SecretKeySpec

/**
 * Routage chiffrement de bout en bout transparent, côté envoi. Si l'expéditeur
 * a sa clé privée, que tous les destinataires (25 au plus) sont des adresses
 * Telexo, que sa clé publique est disponible et que chaque destinataire a une
 * clé publique, le message part chiffré. Sinon, envoi classique.
 */
object MailDeliver {

    /**
     * e2e tells which path was taken; ref is set only on the encrypted path, from the value
     * sendE2E returns.
     */
    class Result(val e2e: Boolean, val ref: String?)

    suspend fun deliver(
        store: MailStore,
        to: String,
        cc: String? = null,
        bcc: String? = null,
        subject: String = "",
        bodyHtml: String,
        attachments: List<MailApi.OutgoingAttachment> = emptyList(),
        externalId: String? = null
    ): Result {
        val account = store.current ?: throw IllegalStateException("Aucun compte")
        /**
         * Addresses are lowercased and stripped of angle brackets before distinct, so "Ann <A@x>"
         * and "a@x" count as one recipient.
         */
        val recipients = (splitAddrs(to) + splitAddrs(cc) + splitAddrs(bcc)).distinct()
        val subjectOrDefault = subject.trim().ifEmpty { "Telex" }

        // Avec un identifiant externe : envoi direct, sans chiffrement.
        if (externalId != null) {
            MailApi.send(account.id, to, cc, bcc, subject.trim(), bodyHtml, attachments, externalId = externalId)
            return Result(e2e = false, ref = null)
        }

        val canE2e = recipients.isNotEmpty()
                && recipients.size <= 25
                && store.privateKey != null
                && recipients.all { isTelexoAddress(it) }

        /**
         * Both key lookups are wrapped in runCatching, so a network or server error leads to plain
         * sending instead of an exception.
         */
        val myPublicKey = if (canE2e) runCatching { MailApi.keys(account.id).public_key }.getOrNull() else null
        val recipientKeys = if (myPublicKey != null) runCatching { ChatApi.pubkeys(recipients) }.getOrDefault(emptyMap()) else emptyMap()

        if (myPublicKey != null && recipients.all { recipientKeys[it] != null }) {
            // One fresh symmetric key encrypts the subject, body and attachments; it is then
            // wrapped once for each recipient and once with the sender's own public key.
            val messageKey = MailCrypto.newMessageKey()
            val keySpec = SecretKeySpec(messageKey, "AES")
            val e2eAttachments = attachments.map { a ->
                ChatApi.EncryptedAttachment(
                    filename = a.filename,
                    contentType = a.contentType,
                    payload = android.util.Base64.encodeToString(E2ECrypto.encryptData(a.data, keySpec), android.util.Base64.NO_WRAP)
                )
            }
            val ref = ChatApi.sendE2E(
                fromAddress = account.id,
                to = to.trim(),
                cc = cc?.trim()?.takeIf { it.isNotEmpty() },
                bcc = bcc?.trim()?.takeIf { it.isNotEmpty() },
                subject = E2ECrypto.encryptField(subjectOrDefault, keySpec),
                body = E2ECrypto.encryptField(bodyHtml.ifEmpty { " " }, keySpec),
                recipientKeys = recipients.map { ChatApi.WrappedRecipient(it, MailCrypto.wrapMessageKey(messageKey, recipientKeys[it]!!)) },
                senderWrappedKey = MailCrypto.wrapMessageKey(messageKey, myPublicKey),
                attachments = e2eAttachments
            )
            return Result(e2e = true, ref = ref)
        } else {
            MailApi.send(account.id, to, cc, bcc, subjectOrDefault, bodyHtml, attachments)
        }
        return Result(e2e = false, ref = null)
    }

    fun splitAddrs(s: String?): List<String> =
        (s ?: "").split(',', ';').map { emailOf(it) }.filter { it.isNotEmpty() }

    fun emailOf(s: String?): String {
        val t = (s ?: "").trim()
        val m = Regex("<([^>]+)>").find(t)?.groupValues?.get(1) ?: t
        return m.trim().lowercase()
    }
}
