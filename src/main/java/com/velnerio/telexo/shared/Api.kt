/*
 * Builds authenticated OkHttp requests and runs them on Dispatchers.IO, returning bodies as
 * strings or bytes. Each call starts with authed, which adds the session's Bearer token, then goes
 * through execute or download, which turn any non-2xx status into ApiException with a message from
 * errorMessage. The one shared client passes every request through toBackend, so setting
 * telexo.backend redirects all callers without changing their URLs.
 */
package com.velnerio.telexo.shared

import com.velnerio.telexo.auth.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.velnerio.telexo.mail.MailApi
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Client HTTP partagé (jeton Bearer de la session). */
object Api {
    val JSON = "application/json; charset=utf-8".toMediaType()
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .addInterceptor { chain -> chain.proceed(toBackend(chain.request())) }
        .build()

    /**
     * Réglage `telexo.backend` (ex. "http://127.0.0.1:8080") : chaque requête, REST et WebSocket,
     * part vers cette origine, chemin et paramètres inchangés. Non défini : les hôtes nommés.
     */
    private fun toBackend(request: Request): Request {
        // Read on every request, so a change to the property applies to the next call; an unset or
        // unparseable value leaves the request as it is.
        val origin = System.getProperty("telexo.backend")?.toHttpUrlOrNull() ?: return request
        // Only scheme, host and port are replaced: with an origin of scheme http and port 8080, a
        // request for /api/mail?page=2 keeps that path and query.
        val url = request.url.newBuilder().scheme(origin.scheme).host(origin.host).port(origin.port).build()
        return request.newBuilder().url(url).build()
    }

    /**
     * The token is read when the builder is made, so each request carries the session token
     * current at that moment.
     */
    fun authed(url: String) = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer ${SessionStore.token.orEmpty()}")

    suspend fun get(url: String): String =
        String(execute(authed(url).build()))

    suspend fun send(url: String, method: String, jsonBody: String? = null): String {
        // With no jsonBody, the request is sent with the given method and no body.
        val body = jsonBody?.toRequestBody(JSON)
        val req = authed(url).method(method, body).build()
        return String(execute(req))
    }

    /** Octets bruts. Jette ApiException avec le champ `error` du JSON d'erreur. */
    suspend fun bytes(url: String): ByteArray = execute(authed(url).build())

    /** Octets, drapeau de chiffrement (en-tête `X-Encrypted: 1`) et type de contenu. */
    suspend fun download(url: String): MailApi.AttachmentDownload = withContext(Dispatchers.IO) {
        http.newCall(authed(url).build()).execute().use { r ->
            val bytes = r.body.bytes()
            // The body is read before the status check so that the error JSON is still available
            // for the message.
            if (!r.isSuccessful) throw ApiException(r.code, errorMessage(bytes, r.code))
            // Only the exact header value 1 marks the payload as encrypted; an absent header or
            // any other value gives false.
            MailApi.AttachmentDownload(bytes, r.header("X-Encrypted") == "1", r.header("Content-Type"))
        }
    }

    suspend fun execute(request: Request): ByteArray = withContext(Dispatchers.IO) {
        // use closes the response whether the bytes are returned or an exception is thrown.
        http.newCall(request).execute().use { r ->
            val bytes = r.body?.bytes() ?: ByteArray(0)
            if (!r.isSuccessful) throw ApiException(r.code, errorMessage(bytes, r.code))
            bytes
        }
    }

    /** Extrait `error` du JSON d'erreur, sinon un message générique. */
    internal fun errorMessage(body: ByteArray, code: Int): String {
        return try {
            // A non-JSON body throws here and lands in the catch; JSON without an error field
            // gives a blank string.
            val msg = JSONObject(String(body)).optString("error")
            msg.ifBlank { "Erreur serveur ($code)" }
        } catch (e: Exception) {
            "Erreur serveur ($code)"
        }
    }
}
