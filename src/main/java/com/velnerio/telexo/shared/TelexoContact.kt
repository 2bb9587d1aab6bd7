/*
 * Holds a serializable contact record whose displayName uses the name, or the email when the name
 * is null, empty or whitespace-only.
 */
package com.velnerio.telexo.shared

import kotlinx.serialization.Serializable

/**
 * The optional fields default to null, so serialized input may omit them.
 */
@Serializable
data class TelexoContact(
    val id: String,
    val email: String,
    val name: String? = null,
    val company: String? = null,
    val note: String? = null
) {
    /**
     * Display label: name if set, otherwise email.
     */
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: email
}
