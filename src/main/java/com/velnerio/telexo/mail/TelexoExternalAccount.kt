/*
 * Serializable record of an external mail account's IMAP/SMTP settings and sync state, with
 * derived enabled, label and health flags.
 */
package com.velnerio.telexo.mail

import kotlinx.serialization.Serializable

@Serializable
data class TelexoExternalAccount(
    val id: String,
    val email: String,
    val display_name: String? = null,
    val imap_host: String? = null,
    val imap_port: Int? = null,
    val imap_secure: Int? = null,
    val smtp_host: String? = null,
    val smtp_port: Int? = null,
    val smtp_secure: Int? = null,
    val username: String? = null,
    val enabled: Int? = null,
    val last_synced: String? = null,
    val last_error: String? = null,
    val state: String? = null,
) {
    /**
     * A null flag counts as enabled, and so does any nonzero value; only an explicit 0 disables.
     */
    val isEnabled: Boolean get() = enabled == null || enabled != 0

    /**
     * Null or unknown states fall back to the offline label.
     */
    val stateLabel: String get() = when (state) {
        "idle", "connected" -> "Synchronisé"
        "syncing" -> "Synchronisation…"
        "connecting" -> "Connexion…"
        "error" -> "Erreur"
        "disabled" -> "Désactivé"
        else -> "Hors ligne"
    }

    /**
     * Syncing counts as healthy, but connecting does not.
     */
    val stateOk: Boolean get() = state == "idle" || state == "connected" || state == "syncing"
}
