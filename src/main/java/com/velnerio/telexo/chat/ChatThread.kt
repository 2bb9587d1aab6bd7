package com.velnerio.telexo.chat

import kotlinx.serialization.Serializable

/**
 * Local mirror of one chat thread plus its read receipts.
 *
 * [internal] is persisted along with the rest of the thread.
 */
@Serializable
data class ChatThread(
    val contact: String,
    val internal: Boolean = false,
    val online: Boolean = false,
    val bot: Boolean = false,
    val messages: List<ChatMessage> = emptyList(),
    /** Read receipt timestamps by key; a value may be null. */
    val receipts: Map<String, Long?> = emptyMap(),
)
