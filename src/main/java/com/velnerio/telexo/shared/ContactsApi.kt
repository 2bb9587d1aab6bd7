/*
 * Talks to the server's contacts endpoint. list decodes the JSON response into TelexoContact
 * values, ignoring unknown fields. add, update and delete go through Api.send with POST, PUT and
 * DELETE on the base path or on the base path plus an id.
 */
package com.velnerio.telexo.shared

import kotlinx.serialization.json.Json
import org.json.JSONObject

/** Carnet d'adresses côté serveur (API mail). */
object ContactsApi {
    private const val BASE = "https://mail-api.example/api/contacts"
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun list(): List<TelexoContact> = json.decodeFromString(Api.get(BASE))

    suspend fun add(email: String, name: String?, company: String?, note: String?) {
        Api.send(BASE, "POST", body(email, name, company, note))
    }

    suspend fun update(id: String, email: String, name: String?, company: String?, note: String?) {
        Api.send("$BASE/$id", "PUT", body(email, name, company, note))
    }

    suspend fun delete(id: String) {
        Api.send("$BASE/$id", "DELETE", null)
    }

    /**
     * The email is trimmed. An absent name, company or note is written as JSON null rather than
     * left out.
     */
    private fun body(email: String, name: String?, company: String?, note: String?) = JSONObject()
        .put("email", email.trim())
        .put("name", name ?: JSONObject.NULL)
        .put("company", company ?: JSONObject.NULL)
        .put("note", note ?: JSONObject.NULL)
        .toString()
}
