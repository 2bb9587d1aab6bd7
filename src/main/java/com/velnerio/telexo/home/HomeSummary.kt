package com.velnerio.telexo.home

import com.velnerio.telexo.mail.TelexoMessageSummary
import kotlinx.serialization.Serializable

/** Accueil : boîtes avec leurs non-lus, telex non lus et mails non lus de tous les comptes. */
@Serializable
data class HomeSummary(
    val accounts: List<HomeAccount> = emptyList(),
    val telex: List<HomeTelex> = emptyList(),
    val mails: List<TelexoMessageSummary> = emptyList(),
)

/** Conversation avec des telex non lus ; last_at en secondes. */
@Serializable
data class HomeTelex(
    val account_id: String,
    val contact: String,
    val unread: Int = 0,
    val last_at: Long? = null,
)
