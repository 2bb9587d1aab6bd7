package com.velnerio.telexo.mail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnerio.telexo.auth.SessionStore
import com.velnerio.telexo.shared.E2ECrypto
import java.security.PrivateKey
import javax.crypto.spec.SecretKeySpec

/**
 * État de la messagerie pour la session courante, observé par Compose.
 * Garde la clé symétrique de session et la clé privée déverrouillée
 * pour le compte courant.
 */
class MailStore {
    private var bootstrapped = false

    var encKey: SecretKeySpec? = null
        private set
    var accounts by mutableStateOf<List<TelexoAccount>>(emptyList())
    var current by mutableStateOf<TelexoAccount?>(null)
    var privateKey by mutableStateOf<PrivateKey?>(null)
    var externals by mutableStateOf<List<TelexoExternalAccount>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var defaultMailbox by mutableStateOf<String?>(null)
        private set

    // Clé symétrique de message, indexée par identifiant de message — évite de
    // redéchiffrer la même clé à chaque recomposition.
    private val keyCache = HashMap<String, SecretKeySpec?>()
    private val subjectCache = HashMap<String, String>()

    /**
     * Charge les comptes et déverrouille la clé du compte par défaut. Ne fait
     * rien si déjà initialisé pour cette instance.
     */
    suspend fun bootstrap() {
        if (bootstrapped) return
        // The flag is set before any work, so a failed bootstrap is not retried on this instance,
        // and a second call returns at once.
        bootstrapped = true
        encKey = E2ECrypto.key(SessionStore.encKey)
        loading = true
        try {
            accounts = MailApi.accounts()
            // Préférences illisibles ou indisponibles : pas de boîte par défaut.
            defaultMailbox = try {
                MailApi.prefs().default_mailbox
            } catch (e: Exception) {
                null
            }
            val defaultAccountId = defaultMailbox?.substringBefore(':')
            // The default mailbox has the form "account:external". The part before ':' picks the
            // account, falling back to the first one. With no accounts it returns without
            // selecting, and finally still clears loading.
            val first = accounts.firstOrNull { it.id == defaultAccountId } ?: accounts.firstOrNull() ?: return
            select(first)
        } catch (e: Exception) {
            error = e.message ?: "Erreur inattendue."
        } finally {
            loading = false
        }
    }

    /**
     * Sélectionne `account` comme compte courant, déverrouille sa clé
     * privée si la clé de session est disponible, puis recharge les
     * comptes externes.
     */
    suspend fun select(account: TelexoAccount) {
        current = account
        // Per-account state is reset before any network call, so keys and subjects from the
        // previous account are never used for this one.
        privateKey = null
        externals = emptyList()
        keyCache.clear()
        subjectCache.clear()
        val key = encKey
        if (key != null) {
            try {
                val enc = MailApi.keys(account.id).enc_private_key
                // A key that arrives once another account is current is not kept.
                if (enc != null && enc.length > 200 && current == account) {
                    privateKey = MailCrypto.unlockPrivateKey(enc, key)
                }
            } catch (e: Exception) {
                // If unlocking fails, privateKey stays null and subject() returns the raw
                // subject_encrypted field.
                error = e.message ?: "Clé privée indisponible."
            }
        }
        reloadExternals()
    }

    suspend fun reloadExternals() {
        val account = current ?: return
        externals = try {
            // Boxes that arrive once another account is current are not kept.
            MailApi.externalAccounts(account.id).also { if (current != account) return }
        } catch (e: Exception) {
            // On failure the current value is kept, which select has just emptied.
            externals
        }
    }

    /**
     * Identifiant du compte externe par défaut, si la boîte par défaut
     * (`compte:externe`) appartient au compte courant.
     */
    val defaultExternalId: String?
        get() {
            val parts = (defaultMailbox ?: "").split(":")
            // Needs exactly one ':'. With "a1:x9" and current id "a1" the result is "x9". With
            // "a1" or "b2:x9" it is null.
            if (parts.size != 2 || parts[0] != current?.id) return null
            return parts[1]
        }

    suspend fun setDefaultMailbox(value: String?) {
        try {
            MailApi.setPrefs(value)
            defaultMailbox = value
        } catch (e: Exception) {
            error = "Impossible d'enregistrer la boîte par défaut."
        }
    }

    fun subject(msg: TelexoMessageSummary): String {
        val encWrapped = msg.enc_key
        val priv = privateKey
        if (msg.enc_v != 1 || encWrapped == null || priv == null) {
            return msg.subject_encrypted ?: ""
        }
        subjectCache[msg.id]?.let { return it }
        val key = messageKey(msg.id, encWrapped, priv) ?: return "Message chiffré"
        val decrypted = MailCrypto.decryptField(msg.subject_encrypted, 1, key)
        subjectCache[msg.id] = decrypted
        return decrypted
    }

    private fun messageKey(id: String, encWrapped: String, priv: PrivateKey): SecretKeySpec? {
        // containsKey tells a cached null (a failed unwrap) from a missing entry, so a key that
        // failed once is never unwrapped again until select clears the cache.
        if (keyCache.containsKey(id)) return keyCache[id]
        val key = try {
            MailCrypto.unwrapMessageKey(encWrapped, priv)
        } catch (e: Exception) {
            null
        }
        keyCache[id] = key
        return key
    }
}
