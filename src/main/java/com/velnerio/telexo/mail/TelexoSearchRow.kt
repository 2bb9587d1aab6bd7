/*
 * Holds one mail search result row as a kotlinx-serializable record, with each property name used
 * unchanged as its serialized key.
 */
package com.velnerio.telexo.mail

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; every other field defaults to null, so a missing key gives
 * null instead of a decoding error.
 */
@Serializable
data class TelexoSearchRow(
    val id: String,
    val folder: String? = null,
    val from_addr: String? = null,
    val from_name: String? = null,
    val to_addr: String? = null,
    val cc_addr: String? = null,
    val subject_encrypted: String? = null,
    val body_encrypted: String? = null,
    val enc_key: String? = null,
    val enc_v: Int? = null,
    val e2e: Int? = null,
    val msg_ref: String? = null,
    val channel_id: String? = null,
    val is_telex: Int? = null,
    val thread_id: String? = null,
    val received_at: String? = null,
    val read: Int? = null,
    val starred: Int? = null,
    val has_attachments: Int? = null
)
