/*
 * Declares the closed set of chat events, each an immutable data class holding one event's
 * payload.
 */
package com.velnerio.telexo.chat

/**
 * Because the class is sealed, a when over ChatEvent can cover every subtype without an else
 * branch.
 */
sealed class ChatEvent {
    data class Connected(val up: Boolean) : ChatEvent()
    data class Typing(val from: String) : ChatEvent()
    data class TypingPreview(val from: String, val wrappedKey: String?, val body: String?, val seq: Int, val clear: Boolean) : ChatEvent()
    data class Receipt(val ref: String, val email: String, val readAt: String?) : ChatEvent()
    data class ConvUpdate(val contact: String?) : ChatEvent()
    data class NewMessage(val message: ChatMessage) : ChatEvent()
    data class Presence(val email: String, val online: Boolean) : ChatEvent()
    data class PresenceBulk(val statuses: Map<String, Boolean>) : ChatEvent()
}
