/*
 * Serializable attachment metadata; content type and byte size may be absent and then default to
 * null.
 */
package com.velnerio.telexo.mail

import kotlinx.serialization.Serializable

@Serializable
data class TelexoAttachment(
    val id: String,
    val filename: String,
    val content_type: String? = null,
    val size_bytes: Long? = null
)
