package com.velnerio.telexo.mail

import javax.crypto.spec.SecretKeySpec

/**
 * Delegates to MailCrypto.decryptAttachment; plain is its input and the result is returned
 * unchanged.
 */
internal fun openAttachmentBytes(plain: ByteArray, key: SecretKeySpec): ByteArray =
    com.velnerio.telexo.mail.MailCrypto.decryptAttachment(plain, key)
