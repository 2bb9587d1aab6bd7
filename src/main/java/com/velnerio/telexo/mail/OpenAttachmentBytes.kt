package com.velnerio.telexo.mail

import javax.crypto.spec.SecretKeySpec

/**
 * Delegates to MailCrypto.decryptAttachment; encrypted is its input and the result is returned
 * unchanged.
 */
internal fun openAttachmentBytes(encrypted: ByteArray, key: SecretKeySpec): ByteArray =
    com.velnerio.telexo.mail.MailCrypto.decryptAttachment(encrypted, key)
