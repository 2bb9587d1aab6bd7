/*
 * Holds an optional public key and encrypted private key, both defaulting to null.
 */
package com.velnerio.telexo.mail

import kotlinx.serialization.Serializable

/**
 * Serialized field names are the snake_case property names.
 */
@Serializable
data class TelexoKeys(
    val public_key: String? = null,
    val enc_private_key: String? = null,
)
