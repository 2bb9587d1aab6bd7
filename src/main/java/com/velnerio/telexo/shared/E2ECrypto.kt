/*
 * Encrypts and decrypts password entries field by field with AES-256-GCM. Each text field is UTF-8
 * encoded and encrypted under a fresh 12-byte random nonce, then stored as Base64 of the nonce
 * followed by ciphertext and the 128-bit tag. encryptEntry and decryptEntry apply this to six
 * fixed JSON keys, using a key built from Base64 by key.
 */
package com.velnerio.telexo.shared

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom
import org.json.JSONObject

/** Primitives de chiffrement (AES-256-GCM, API Java intégrée). */
object E2ECrypto {

    fun key(fromBase64: String?): SecretKeySpec? = fromBase64?.takeIf { it.isNotEmpty() }?.let {
        try {
            val k = Base64.decode(it, Base64.DEFAULT)
            // Only 32-byte keys are accepted; any other length, or Base64 that fails to decode,
            // gives null.
            if (k.size == 32) SecretKeySpec(k, "AES") else null
        } catch (e: Exception) { null }
    }

    fun encryptData(data: ByteArray, key: SecretKeySpec): ByteArray {
        // A new random nonce on every call, because GCM must never reuse a nonce with the same
        // key.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        return nonce + c.doFinal(data)   // nonce(12) | ct | tag
    }

    fun decryptData(data: ByteArray, key: SecretKeySpec): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        // The first 12 bytes are the nonce; doFinal checks the tag and throws if the data or the
        // key do not match.
        return c.doFinal(data, 12, data.size - 12)
    }

    fun decryptField(b64: String?, key: SecretKeySpec): String {
        if (b64 == null || b64.isEmpty()) return ""
        return try {
            val d = Base64.decode(b64, Base64.DEFAULT)
            // 28 bytes is the nonce (12) plus the tag (16) with no ciphertext; values that short,
            // or that fail to decode or decrypt, are returned exactly as given.
            if (d.size <= 28) b64 else String(decryptData(d, key), Charsets.UTF_8)
        } catch (e: Exception) { b64 }
    }

    fun encryptField(plaintext: String, key: SecretKeySpec): String {
        if (plaintext.isEmpty()) return ""
        return try {
            // NO_WRAP keeps the Base64 on one line; any failure gives an empty string.
            Base64.encodeToString(encryptData(plaintext.toByteArray(Charsets.UTF_8), key), Base64.NO_WRAP)
        } catch (e: Exception) { "" }
    }

    fun decryptEntry(encryptedJSON: String, key: SecretKeySpec): PassEntryData {
        val o = try { JSONObject(encryptedJSON) } catch (e: Exception) {
            // Unparseable JSON gives a placeholder entry instead of throwing.
            return PassEntryData("Erreur de déchiffrement", "", "", "", "", "")
        }
        return PassEntryData(
            title = decryptField(o.optString("title"), key),
            url = decryptField(o.optString("url"), key),
            username = decryptField(o.optString("username"), key),
            password = decryptField(o.optString("password"), key),
            notes = decryptField(o.optString("notes"), key),
            totpSecret = decryptField(o.optString("totp_secret"), key),
        )
    }

    fun encryptEntry(entry: PassEntryData, key: SecretKeySpec): String = JSONObject().apply {
        put("title", encryptField(entry.title, key)); put("url", encryptField(entry.url, key))
        put("username", encryptField(entry.username, key)); put("password", encryptField(entry.password, key))
        put("notes", encryptField(entry.notes, key)); put("totp_secret", encryptField(entry.totpSecret, key))
    }.toString()
}
