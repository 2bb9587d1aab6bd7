/*
 * Exposes the mail server's REST endpoints as suspend functions that build a URL under BASE and
 * hand the HTTP exchange to Api.get, Api.send or Api.download. Read calls decode the returned JSON
 * text into model types through one shared lenient Json instance. Write calls assemble an org.json
 * body holding only the fields the caller supplied. The object keeps no mutable state, so calls
 * need no particular order, and errorMessage turns a failed response body plus status code into
 * display text.
 */
package com.velnerio.telexo.mail

import android.util.Base64
import com.velnerio.telexo.home.HomeSummary
import com.velnerio.telexo.shared.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

object MailApi {
    private const val BASE = "https://mail-api.example"

    /**
     * Starts from the default settings, and ignoreUnknownKeys lets decoding succeed when the
     * server returns fields the model classes do not declare.
     */
    private val json = Json(Json.Default) { ignoreUnknownKeys = true }

    suspend fun accounts(): List<TelexoAccount> =
        json.decodeFromString(Api.get("$BASE/api/accounts"))

    suspend fun home(): HomeSummary =
        json.decodeFromString(Api.get("$BASE/api/home"))

    suspend fun prefs(): TelexoPrefs =
        json.decodeFromString(Api.get("$BASE/api/prefs"))

    suspend fun setPrefs(defaultMailbox: String?) {
        val body = JSONObject()
        // org.json drops a key when put is given null, so JSONObject.NULL is used to send an
        // explicit JSON null for default_mailbox.
        body.put("default_mailbox", defaultMailbox ?: JSONObject.NULL)
        Api.send("$BASE/api/prefs", "PUT", body.toString())
    }

    suspend fun keys(accountId: String): TelexoKeys =
        json.decodeFromString(Api.get("$BASE/api/accounts/$accountId/keys"))

    suspend fun folders(accountId: String): List<TelexoFolder> =
        json.decodeFromString(Api.get("$BASE/api/accounts/$accountId/folders"))

    suspend fun messages(
        accountId: String,
        folder: String,
        limit: Int = 50,
        offset: Int = 0,
    ): List<TelexoMessageSummary> {
        // toHttpUrl parses the base URL and addQueryParameter percent-encodes each value, so a
        // folder "A B" with the defaults becomes ?folder=A%20B&limit=50&offset=0.
        val url = "$BASE/api/accounts/$accountId/messages".toHttpUrl().newBuilder()
            .addQueryParameter("folder", folder)
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("offset", offset.toString())
            .build()
        return json.decodeFromString(Api.get(url.toString()))
    }

    suspend fun message(accountId: String, id: String): TelexoMessage =
        json.decodeFromString(Api.get("$BASE/api/accounts/$accountId/messages/$id"))

    suspend fun searchFeed(
        accountId: String,
        limit: Int = 200,
        offset: Int = 0,
    ): List<TelexoSearchRow> {
        // Same paging scheme as messages but with a default page of 200 rows, so the second page
        // is offset=200.
        val url = "$BASE/api/accounts/$accountId/search".toHttpUrl().newBuilder()
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("offset", offset.toString())
            .build()
        return json.decodeFromString(Api.get(url.toString()))
    }

    /**
     * Value returned by Api.download; contentType may be null.
     */
    class AttachmentDownload(
        val data: ByteArray,
        val encrypted: Boolean,
        val contentType: String?,
    )

    suspend fun attachment(
        accountId: String,
        messageId: String,
        attachmentId: String,
    ): AttachmentDownload = withContext(Dispatchers.IO) {
        Api.download("$BASE/api/accounts/$accountId/messages/$messageId/attachments/$attachmentId")
    }

    class OutgoingAttachment(
        val filename: String,
        val contentType: String,
        val data: ByteArray,
    )

    /**
     * externalId : identifiant externe optionnel, envoyé seulement s'il n'est pas vide.
     */
    suspend fun send(
        accountId: String,
        to: String,
        cc: String?,
        bcc: String?,
        subject: String,
        body: String,
        attachments: List<OutgoingAttachment>,
        externalId: String? = null,
    ) {
        val payload = JSONObject()
        payload.put("to", to)
        payload.put("subject", subject)
        payload.put("body", body)
        /**
         * cc, bcc and external_id are left out entirely when null or empty, so an empty string
         * never reaches the server as a key.
         */
        if (!cc.isNullOrEmpty()) payload.put("cc", cc)
        if (!bcc.isNullOrEmpty()) payload.put("bcc", bcc)
        if (!externalId.isNullOrEmpty()) payload.put("external_id", externalId)
        /**
         * The attachments key exists only when at least one file is attached.
         */
        if (attachments.isNotEmpty()) {
            val arr = JSONArray()
            for (att in attachments) {
                val item = JSONObject()
                item.put("filename", att.filename)
                item.put("contentType", att.contentType)
                // NO_WRAP keeps the Base64 text on a single line, and every 3 bytes become 4
                // characters, so a 3000-byte file is sent as 4000 characters.
                item.put("data", Base64.encodeToString(att.data, Base64.NO_WRAP))
                arr.put(item)
            }
            payload.put("attachments", arr)
        }
        Api.send("$BASE/api/accounts/$accountId/send", "POST", payload.toString())
    }

    /**
     * The image arrives already Base64-encoded and is sent as given, with no encoding done here.
     */
    suspend fun uploadAvatar(accountId: String, imageBase64: String) {
        val body = JSONObject()
        body.put("data", imageBase64)
        Api.send("$BASE/api/accounts/$accountId/avatar", "POST", body.toString())
    }

    suspend fun deleteAvatar(accountId: String) {
        Api.send("$BASE/api/accounts/$accountId/avatar", "DELETE", null)
    }

    suspend fun externalAccounts(accountId: String): List<TelexoExternalAccount> =
        json.decodeFromString(Api.get("$BASE/api/accounts/$accountId/external"))

    class NewExternalAccount(
        val email: String,
        val displayName: String?,
        val imapHost: String,
        val imapPort: Int,
        val imapSecure: Boolean,
        val smtpHost: String,
        val smtpPort: Int,
        val smtpSecure: Boolean,
        val username: String,
        val password: String,
    )

    /** Renvoie l'id de la boîte externe créée. */
    suspend fun addExternal(accountId: String, p: NewExternalAccount): String {
        val body = JSONObject()
        body.put("email", p.email)
        // display_name is skipped when null or blank, so a whitespace-only name is also dropped,
        // unlike the empty-only check in send.
        if (!p.displayName.isNullOrBlank()) body.put("display_name", p.displayName)
        body.put("imap_host", p.imapHost)
        body.put("imap_port", p.imapPort)
        body.put("imap_secure", p.imapSecure)
        body.put("smtp_host", p.smtpHost)
        body.put("smtp_port", p.smtpPort)
        body.put("smtp_secure", p.smtpSecure)
        body.put("username", p.username)
        body.put("password", p.password)
        val resp = Api.send("$BASE/api/accounts/$accountId/external", "POST", body.toString())
        // optString yields an empty string when the response has no id, but a response that is not
        // JSON throws from the JSONObject constructor.
        return org.json.JSONObject(resp).optString("id")
    }

    suspend fun updateExternal(
        extId: String,
        enabled: Boolean? = null,
        password: String? = null,
        displayName: String? = null,
    ) {
        // Only the arguments that are not null go into the PATCH; when all three are null the body
        // is "{}".
        val body = JSONObject()
        if (enabled != null) body.put("enabled", enabled)
        if (password != null) body.put("password", password)
        if (displayName != null) body.put("display_name", displayName)
        Api.send("$BASE/api/external/$extId", "PATCH", body.toString())
    }

    suspend fun deleteExternal(extId: String) {
        Api.send("$BASE/api/external/$extId", "DELETE", null)
    }

    suspend fun syncExternal(extId: String) {
        // This POST sends an empty JSON object as its body, while the DELETE calls pass null.
        Api.send("$BASE/api/external/$extId/sync", "POST", "{}")
    }

    suspend fun update(
        accountId: String,
        messageId: String,
        folder: String? = null,
        read: Boolean? = null,
        starred: Boolean? = null,
    ) {
        // Only the arguments that are not null are patched, so folder alone moves a message
        // without changing its read or starred state.
        val patch = JSONObject()
        if (folder != null) patch.put("folder", folder)
        if (read != null) patch.put("read", read)
        if (starred != null) patch.put("starred", starred)
        Api.send("$BASE/api/accounts/$accountId/messages/$messageId", "PATCH", patch.toString())
    }

    suspend fun delete(accountId: String, messageId: String) {
        Api.send("$BASE/api/accounts/$accountId/messages/$messageId", "DELETE", null)
    }

    /** Message "error" du corps JSON, sinon un message générique avec le code HTTP. */
    internal fun errorMessage(body: ByteArray, code: Int): String =
        try {
            // Any parse failure, or a missing or blank "error" field, gives the generic text, so a
            // 502 with an HTML body yields "Erreur serveur (502)".
            JSONObject(String(body, Charsets.UTF_8)).optString("error")
                .ifBlank { "Erreur serveur ($code)" }
        } catch (e: Exception) {
            "Erreur serveur ($code)"
        }
}
