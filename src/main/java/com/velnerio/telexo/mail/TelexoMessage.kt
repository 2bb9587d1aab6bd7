package com.velnerio.telexo.mail

import kotlinx.serialization.Serializable

/** A message row (envelope + encrypted subject and body). */
@Serializable
data class TelexoMessage(
    val id: String,
    val folder: String? = null,
    val from_addr: String? = null,
    val to_addr: String? = null,
    val cc_addr: String? = null,
    val subject_encrypted: String? = null,
    val body_encrypted: String? = null,
    val enc_key: String? = null,
    val enc_v: Int? = null,
    val received_at: String? = null,
    val attachments: List<TelexoAttachment>? = null,
)
