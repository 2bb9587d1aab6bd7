/*
 * Serializable preferences holder carrying an optional default mailbox.
 */
package com.velnerio.telexo.mail

import kotlinx.serialization.Serializable

@Serializable
data class TelexoPrefs(val default_mailbox: String? = null)
