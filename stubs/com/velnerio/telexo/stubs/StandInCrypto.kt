// Stand-in (tests and start command only): the cryptography of the servers Telexo talks to,
// rewritten with javax.crypto so the stand-in does not depend on the app's classes. It mirrors
// the device side (NebuloAuth, E2ECrypto, MailCrypto) and the account server's JWT and TOTP.
package com.velnerio.telexo.stubs

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

object StandInCrypto {
    private val random = SecureRandom()
    private val OAEP = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun unb64(text: String): ByteArray = Base64.getMimeDecoder().decode(text)
    fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    /** AES-256-GCM, nonce(12) | ct | tag, as E2ECrypto.encryptData. */
    fun seal(data: ByteArray, key: ByteArray): ByteArray {
        val nonce = randomBytes(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return nonce + c.doFinal(data)
    }

    fun open(data: ByteArray, key: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, 12))
        return c.doFinal(data, 12, data.size - 12)
    }

    fun sealText(text: String, key: ByteArray) = b64(seal(text.toByteArray(), key))
    fun openText(b64Text: String, key: ByteArray) = String(open(unb64(b64Text), key))

    /** RSA-OAEP with SHA-256 and MGF1-SHA-256, as MailCrypto.wrapMessageKey. */
    fun wrap(rawKey: ByteArray, spkiB64: String): String {
        val pub = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(unb64(spkiB64)))
        val c = Cipher.getInstance("RSA/ECB/OAEPPadding")
        c.init(Cipher.ENCRYPT_MODE, pub, OAEP)
        return b64(c.doFinal(rawKey))
    }

    fun unwrap(wrappedB64: String, key: PrivateKey): ByteArray {
        val c = Cipher.getInstance("RSA/ECB/OAEPPadding")
        c.init(Cipher.DECRYPT_MODE, key, OAEP)
        return c.doFinal(unb64(wrappedB64))
    }

    fun rsaKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** The private key as MailCrypto.unlockPrivateKey reads it: sealed base64 text of the PKCS#8 DER. */
    fun lockPrivateKey(key: PrivateKey, encKey: ByteArray) = b64(seal(b64(key.encoded).toByteArray(), encKey))

    /** PBKDF2-HMAC-SHA256 over 512 bits: auth key (first 32 bytes), wrap key (last 32). */
    fun derive(password: String, salt: ByteArray, iterations: Int): Pair<ByteArray, ByteArray> {
        val bits = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 512)).encoded
        return bits.copyOfRange(0, 32) to bits.copyOfRange(32, 64)
    }

    fun hmac(alg: String, key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance(alg).apply { init(SecretKeySpec(key, alg)) }.doFinal(data)

    /** RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits) for a base32 secret. */
    fun totp(secretBase32: String, epochSeconds: Long = System.currentTimeMillis() / 1000): String {
        val mac = hmac("HmacSHA1", base32(secretBase32), ByteBuffer.allocate(8).putLong(epochSeconds / 30).array())
        val o = mac.last().toInt() and 0xf
        val bin = ByteBuffer.wrap(mac, o, 4).int and 0x7fffffff
        return "%06d".format(bin % 1_000_000)
    }

    private fun base32(s: String): ByteArray {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        var buffer = 0; var bits = 0
        val out = java.io.ByteArrayOutputStream()
        for (ch in s.uppercase().filter { it != '=' && !it.isWhitespace() }) {
            buffer = (buffer shl 5) or alphabet.indexOf(ch).also { require(it >= 0) { "base32" } }
            bits += 5
            if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xff) }
        }
        return out.toByteArray()
    }
}
