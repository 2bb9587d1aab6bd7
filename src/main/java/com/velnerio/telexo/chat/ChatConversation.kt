/*
 * Serializable summary of one contact's chat, with flags, unread and total counts, and the
 * optional latest message.
 */
package com.velnerio.telexo.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatConversation(
    val contact: String,
    val internal: Boolean = false,
    val online: Boolean = false,
    val bot: Boolean = false,
    val unread: Int = 0,
    val total: Int = 0,
    val last: ChatMessage? = null,
)
