/*
 * Serializable account record; quota, used bytes and plan may be absent and then default to null.
 */
package com.velnerio.telexo.mail

import kotlinx.serialization.Serializable

@Serializable
data class TelexoAccount(
    val id: String,
    val email: String,
    val quota_bytes: Long? = null,
    val used_bytes: Long? = null,
    val plan: String? = null
)
