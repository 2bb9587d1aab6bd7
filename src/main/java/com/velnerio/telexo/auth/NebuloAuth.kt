package com.velnerio.telexo.auth

import android.util.Base64
import com.velnerio.telexo.shared.Api
import com.velnerio.telexo.shared.ApiException
import com.velnerio.telexo.shared.E2ECrypto
import com.velnerio.telexo.ui.MeProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Serveur de comptes Nebulo. Le mot de passe et la clé de chiffrement ne quittent jamais
 * l'appareil : PBKDF2 en tire une clé d'authentification (envoyée ; le serveur n'en garde que
 * l'empreinte) et une clé d'enrobage (gardée ici) qui chiffre la clé de chiffrement.
 */
object NebuloAuth {
    private const val BASE = "https://accounts.example"
    private const val ITERATIONS = 100_000

    /** Ce qu'il faut pour finir la connexion après le code TOTP : la clé d'enrobage. */
    class PendingKeys(internal val wrapKey: SecretKeySpec)

    sealed class Step {
        class Totp(val totpToken: String, val pending: PendingKeys) : Step()
        class Done(val token: String, val encKeyB64: String) : Step()
    }

    suspend fun login(email: String, password: String): Step {
        val pre = post("/auth/prelogin", JSONObject().put("email", email.trim()))
        val (authKey, wrapKey) = derive(password, b64(pre.getString("salt")), pre.getInt("iterations"))
        val resp = post("/auth/login", JSONObject().put("email", email.trim()).put("auth_key", b64(authKey)))
        return finish(resp, PendingKeys(wrapKey))
    }

    suspend fun validateTotp(totpToken: String, code: String, pending: PendingKeys): Step =
        finish(post("/auth/totp", JSONObject().put("totp_token", totpToken).put("code", code)), pending)

    /** Crée le compte ; la clé de chiffrement (clé de récupération) naît ici. */
    suspend fun register(name: String, email: String, password: String): Step.Done {
        val encKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val (authKey, wrapKey) = derive(password, salt, ITERATIONS)
        val resp = post("/auth/register", JSONObject()
            .put("name", name.trim()).put("email", email.trim())
            .put("salt", b64(salt)).put("iterations", ITERATIONS)
            .put("verifier", b64(MessageDigest.getInstance("SHA-256").digest(authKey)))
            .put("wrapped_key", b64(E2ECrypto.encryptData(encKey, wrapKey))))
        return Step.Done(resp.getString("token"), b64(encKey))
    }

    suspend fun verifyEmail(token: String, code: String) {
        post("/auth/verify-email", JSONObject().put("code", code.trim()), token)
    }

    suspend fun resendVerification(token: String) {
        post("/auth/resend-verification", JSONObject(), token)
    }

    /** Profil du compte de la session. */
    internal suspend fun profile(): MeProfile = profileOf(JSONObject(Api.get("$BASE/auth/me")))

    /** Profil lu d'un JSON (réponse du serveur ou copie en cache) ; un champ absent ou null reste null. */
    internal fun profileOf(o: JSONObject): MeProfile {
        fun text(n: String) = if (o.isNull(n)) null else o.getString(n)
        return MeProfile(name = text("name"), firstName = text("first_name"), email = text("email"), plan = text("plan"))
    }

    private fun finish(resp: JSONObject, pending: PendingKeys): Step {
        if (resp.isNull("token")) return Step.Totp(resp.getString("totp_token"), pending)
        val encKey = try {
            E2ECrypto.decryptData(b64(resp.getString("wrapped_key")), pending.wrapKey)
        } catch (e: Exception) {
            throw LoginException("Clé de chiffrement illisible.")
        }
        return Step.Done(resp.getString("token"), b64(encKey))
    }

    /** PBKDF2-HMAC-SHA256 sur 512 bits : clé d'authentification, puis clé d'enrobage. */
    private suspend fun derive(password: String, salt: ByteArray, iterations: Int): Pair<ByteArray, SecretKeySpec> =
        withContext(Dispatchers.Default) {
            val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 512)
            val bits = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            bits.copyOfRange(0, 32) to SecretKeySpec(bits.copyOfRange(32, 64), "AES")
        }

    /** Refus du serveur → LoginException avec son message ; une panne réseau reste une IOException. */
    private suspend fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val req = Request.Builder().url("$BASE$path").post(body.toString().toRequestBody(Api.JSON))
        if (token != null) req.header("Authorization", "Bearer $token")
        val bytes = try { Api.execute(req.build()) } catch (e: ApiException) { throw LoginException(e.message ?: "") }
        return if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes))
    }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun b64(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)
}
