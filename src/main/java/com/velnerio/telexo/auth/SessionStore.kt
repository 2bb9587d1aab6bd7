/*
 * Keeps the signed-in session, a JWT and an encryption key stored in encrypted preferences, and
 * mirrors them into in-memory fields and two state flows. init must run before login or logout,
 * because both write through prefs. init and login build the user from the token's payload, while
 * logout, or a stale stored token found by init, clears both the store and the in-memory session.
 */
package com.velnerio.telexo.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Хранилище сессии Nebulo: JWT и ключ шифрования лежат в
 * EncryptedSharedPreferences, состояние и пользователь доступны через [state] и [user].
 */
object SessionStore {
    enum class State { LOGGED_OUT, READY }

    private lateinit var prefs: SharedPreferences

    private val _state = MutableStateFlow(State.LOGGED_OUT)
    val state: StateFlow<State> = _state

    private val _user = MutableStateFlow<NebuloUser?>(null)
    val user: StateFlow<NebuloUser?> = _user

    var token: String? = null
        private set
    var encKey: String? = null
        private set

    fun init(context: Context) {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            context,
            "nebulo_session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        val saved = prefs.getString("token", null)
        // A missing token, or one whose payload or exp claim cannot be read, counts as expired
        // here, so the stored session is wiped.
        if (saved == null || isExpired(saved)) {
            prefs.edit().clear().apply()
            _state.value = State.LOGGED_OUT
        } else {
            token = saved
            encKey = prefs.getString("enc_key", null)
            _user.value = parseUser(saved)
            _state.value = State.READY
        }
    }

    fun login(jwt: String, key: String) {
        prefs.edit().putString("token", jwt).putString("enc_key", key).apply()
        token = jwt
        encKey = key
        _user.value = parseUser(jwt)
        _state.value = State.READY
    }

    fun logout() {
        prefs.edit().clear().apply()
        token = null
        encKey = null
        _user.value = null
        _state.value = State.LOGGED_OUT
    }

    private fun payload(jwt: String): JSONObject? {
        val parts = jwt.split(".")
        if (parts.size != 3) return null
        return try {
            // The payload segment is base64url without padding or line breaks; any decode or JSON
            // error returns null.
            val json = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            JSONObject(String(json, Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
    }

    private fun parseUser(jwt: String): NebuloUser? {
        val p = payload(jwt) ?: return null
        return NebuloUser(
            email = p.optString("email", ""),
            name = p.optString("name").ifBlank { null },
            plan = p.optString("plan", "free"),
        )
    }

    fun isExpired(jwt: String): Boolean {
        // A missing payload or exp claim falls back to 0, which the next line treats as expired.
        val exp = payload(jwt)?.optLong("exp", 0L) ?: 0L
        // exp is in seconds, and the token counts as expired one minute early: with exp 1000, it
        // is expired once the current time passes 940,000 ms.
        return exp == 0L || exp * 1000 < System.currentTimeMillis() + 60_000
    }
}
