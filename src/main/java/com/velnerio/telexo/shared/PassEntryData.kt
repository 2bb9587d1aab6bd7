package com.velnerio.telexo.shared

/**
 * Plain data class holding the fields of a password entry.
 *
 * All fields are non-nullable Strings.
 */
data class PassEntryData(
    val title: String,
    val url: String,
    val username: String,
    val password: String,
    val notes: String,
    val totpSecret: String,
)
