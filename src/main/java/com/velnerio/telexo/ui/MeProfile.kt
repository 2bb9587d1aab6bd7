package com.velnerio.telexo.ui

/**
 * Profile fields of the current user; every field may be missing.
 */
internal data class MeProfile(
    val name: String?,
    val firstName: String?,
    val email: String?,
    val plan: String?,
) {
    /** The name the greeting wears — the first name, falling back to the full name, else none. */
    val greetingName: String? get() = firstName?.takeIf { it.isNotBlank() } ?: name?.takeIf { it.isNotBlank() }
}
