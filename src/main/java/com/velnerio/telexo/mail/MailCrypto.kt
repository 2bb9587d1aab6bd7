package com.velnerio.telexo.mail

import android.util.Base64
import com.velnerio.telexo.shared.E2ECrypto
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * Chiffrement E2E des messages côté Android.
 *
 * La clé privée du compte (PKCS#8) est chiffrée au repos par la clé maîtresse
 * AES. Le contenu d'un message (champs, pièces jointes) est chiffré avec une
 * clé de message aléatoire, elle-même enrobée RSA-OAEP-SHA-256 à la clé
 * publique du compte → seul le possesseur de la clé privée relit.
 *
 * Réutilise les primitives de [E2ECrypto], auxquelles s'ajoute l'enrobage RSA
 * des clés de message.
 */
object MailCrypto {

    /** Erreur de chiffrement ou de déchiffrement, avec un message lisible. */
    class MailCryptoException(message: String) : Exception(message)

    // ─── Clé privée du compte ──────────────────────────────────────────────

    /** Déchiffre la clé privée chiffrée au repos (base64) avec la clé maîtresse. */
    @Throws(MailCryptoException::class)
    fun unlockPrivateKey(encPrivateKeyB64: String, encKey: SecretKeySpec): PrivateKey {
        /**
         * Every failure here (bad base64, wrong master key, malformed DER) ends up as the same
         * readable message. The underlying exception is not passed on.
         */
        return try {
            val encrypted = Base64.decode(encPrivateKeyB64, Base64.DEFAULT)
            // The decrypted payload is base64 text of the PKCS#8 DER, not the DER itself, so a
            // second decode follows.
            val pkcs8B64 = String(E2ECrypto.decryptData(encrypted, encKey), Charsets.UTF_8)
            val der = Base64.decode(pkcs8B64, Base64.DEFAULT)
            KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
        } catch (e: Exception) {
            throw MailCryptoException(BAD_PRIVATE_KEY)
        }
    }

    // ─── Enrobage de la clé de message ─────────────────────────────────────

    /** Déchiffre la clé de message (base64, RSA-OAEP-SHA-256) et la re-matérialise
     *  en clé AES-256. */
    @Throws(MailCryptoException::class)
    fun unwrapMessageKey(encKeyB64: String, privateKey: PrivateKey): SecretKeySpec {
        val raw = try {
            val wrapped = Base64.decode(encKeyB64, Base64.DEFAULT)
            // The OAEP parameters are given explicitly, with SHA-256 for both the digest and MGF1.
            // They must stay identical to those in wrapMessageKey, or unwrapping fails.
            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                privateKey,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
            )
            cipher.doFinal(wrapped)
        } catch (e: Exception) {
            throw MailCryptoException(BAD_WRAP)
        }
        // Only a 32-byte result is accepted, matching newMessageKey. Any other length from a
        // successful RSA decrypt is still rejected as a bad wrap.
        if (raw.size != 32) throw MailCryptoException(BAD_WRAP)
        return SecretKeySpec(raw, "AES")
    }

    // ─── Déchiffrement des attributs ───────────────────────────────────────

    /** Déchiffre un champ texte si le message est chiffré (enc_v=1) avec une clé ;
     *  sinon retourné tel quel. */
    fun decryptField(value: String?, encV: Int?, messageKey: SecretKeySpec?): String {
        // A null value becomes an empty string whatever encV is.
        if (value == null) return ""
        // Values with encV other than 1, or with no key, are returned unchanged. Errors from
        // E2ECrypto.decryptField are not turned into MailCryptoException.
        if (encV != 1 || messageKey == null) return value
        return E2ECrypto.decryptField(value, messageKey)
    }

    /** Déchiffre le contenu d'une pièce jointe. */
    @Throws(MailCryptoException::class)
    fun decryptAttachment(data: ByteArray, messageKey: SecretKeySpec): ByteArray =
        try {
            E2ECrypto.decryptData(data, messageKey)
        } catch (e: Exception) {
            throw MailCryptoException(BAD_BLOB)
        }

    // ─── Envoi chiffré ─────────────────────────────────────────────────────

    /** Génère une clé de message aléatoire 256 bits. */
    fun newMessageKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** Importe la clé publique SPKI (base64) d'un destinataire. */
    @Throws(MailCryptoException::class)
    fun importPublicKey(spkiB64: String): PublicKey {
        return try {
            val der = Base64.decode(spkiB64, Base64.DEFAULT)
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        } catch (e: Exception) {
            throw MailCryptoException("Clé publique du destinataire illisible.")
        }
    }

    /** Enrobe la clé de message à la clé publique d'un destinataire
     *  (RSA-OAEP-SHA-256) — en base64. */
    @Throws(MailCryptoException::class)
    fun wrapMessageKey(rawKey: ByteArray, spkiB64: String): String =
        try {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                importPublicKey(spkiB64),
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
            )
            // NO_WRAP keeps the wrapped key on a single line with no trailing newline.
            Base64.encodeToString(cipher.doFinal(rawKey), Base64.NO_WRAP)
        } catch (e: MailCryptoException) {
            throw e
        } catch (e: Exception) {
            throw MailCryptoException("Chiffrement de la clé du message impossible.")
        }

    private const val BAD_PRIVATE_KEY = "Clé privée du compte illisible."
    private const val BAD_WRAP = "Clé du message indéchiffrable."
    private const val BAD_BLOB = "Contenu du message indéchiffrable."
}
