/*
 * Passes encKeyB64 and the private key to MailCrypto.unwrapMessageKey and returns the
 * SecretKeySpec it produces.
 */
package com.velnerio.telexo.mail

import java.security.PrivateKey
import javax.crypto.spec.SecretKeySpec

internal fun unwrapMessageKey(
    encKeyB64: String,
    priv: PrivateKey,
): SecretKeySpec = com.velnerio.telexo.mail.MailCrypto.unwrapMessageKey(encKeyB64, priv)
