package com.velnerio.telexo.chat

import kotlinx.serialization.Serializable

/**
 * One chat message row. Subject and body are ciphertext when [isE2E] is set.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val folder: String? = null,          // "Sent" marks the user's own messages
    val from_addr: String? = null,
    val to_addr: String? = null,
    val cc_addr: String? = null,
    val subject_encrypted: String? = null,
    val body_encrypted: String? = null,
    val enc_key: String? = null,
    val enc_v: Int? = null,
    val e2e: Int? = null,                   // 1 = end-to-end encrypted
    val msg_ref: String? = null,
    val received_at: Long? = null,
    val read: Int? = null,
    val size_bytes: Long? = null,
    val has_attachments: Int? = null
) {
    /**
     * Exact, case-sensitive match, so a null folder or any other spelling counts as not the user's
     * own message.
     */
    val isMine get() = folder == "Sent"
    /**
     * A null e2e or any value other than 1 reads as not end-to-end encrypted.
     */
    val isE2E get() = e2e == 1
}
