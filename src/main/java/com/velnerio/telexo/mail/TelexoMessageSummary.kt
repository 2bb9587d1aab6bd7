/*
 * Carries one message's summary fields for kotlinx.serialization; only id is required, and any
 * other missing key decodes to null.
 */
package com.velnerio.telexo.mail

import kotlinx.serialization.Serializable

/**
 * Property names like from_addr are the serialized keys as written, since nothing renames them.
 */
@Serializable
data class TelexoMessageSummary(
    val id: String,
    val folder: String? = null,
    val from_addr: String? = null,
    val from_name: String? = null,
    val to_addr: String? = null,
    val subject_encrypted: String? = null,
    val enc_key: String? = null,
    val enc_v: Int? = null,
    val received_at: String? = null,
    val read: Int? = null,
    val starred: Int? = null,
    val has_attachments: Int? = null
)
