package com.velnerio.telexo.chat

import com.velnerio.telexo.shared.Api
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

/** Messagerie instantanée côté API mail : conversations, fils, clés publiques, envoi E2E. */
object ChatApi {
    private const val BASE = "https://mail-api.example"
    private val json = Json { ignoreUnknownKeys = true }

    class EncryptedAttachment(val filename: String, val contentType: String, val payload: String)

    class WrappedRecipient(val address: String, val wrappedKey: String)

    suspend fun conversations(accountId: String): List<ChatConversation> =
        json.decodeFromString(Api.get("$BASE/api/accounts/$accountId/chat/conversations"))

    suspend fun thread(accountId: String, contact: String): ChatThread {
        val url = "$BASE/api/accounts/$accountId/chat/thread".toHttpUrl().newBuilder()
            .addQueryParameter("contact", contact).build()
        return json.decodeFromString(Api.get(url.toString()))
    }

    suspend fun markRead(accountId: String, contact: String) {
        Api.send("$BASE/api/accounts/$accountId/chat/read", "POST", JSONObject().put("contact", contact).toString())
    }

    /** Clé publique SPKI (base64) de chaque adresse, null si elle n'en a pas. */
    suspend fun pubkeys(addresses: List<String>): Map<String, String?> {
        val body = JSONObject().put("addresses", JSONArray(addresses)).toString()
        val keys = JSONObject(Api.send("$BASE/api/keys/lookup", "POST", body)).getJSONObject("keys")
        return addresses.associateWith { if (keys.isNull(it)) null else keys.getString(it) }
    }

    /** Envoie un message déjà chiffré ; renvoie sa référence (accusés de lecture). */
    suspend fun sendE2E(
        fromAddress: String,
        to: String,
        cc: String?,
        bcc: String?,
        subject: String,
        body: String,
        recipientKeys: List<WrappedRecipient>,
        senderWrappedKey: String,
        attachments: List<EncryptedAttachment>,
    ): String? {
        val payload = JSONObject()
            .put("from", fromAddress).put("to", to).put("subject", subject).put("body", body)
            .put("sender_wrapped_key", senderWrappedKey)
        if (cc != null) payload.put("cc", cc)
        if (bcc != null) payload.put("bcc", bcc)
        payload.put("recipients", JSONArray(recipientKeys.map {
            JSONObject().put("address", it.address).put("wrapped_key", it.wrappedKey)
        }))
        payload.put("attachments", JSONArray(attachments.map {
            JSONObject().put("filename", it.filename).put("content_type", it.contentType).put("payload", it.payload)
        }))
        val resp = JSONObject(Api.send("$BASE/api/send-e2e", "POST", payload.toString()))
        return if (resp.isNull("ref")) null else resp.getString("ref")
    }
}
