package com.velnerio.telexo.chat

import com.velnerio.telexo.shared.ContactsStore

/** Adresse e-mail de la messagerie (humain ou bot). */
fun isTelexoAddress(addr: String) =
    addr.endsWith("@chat.example") || addr.endsWith("@bot.chat.example")

/**
 * Nom à afficher pour un contact : l'appellation d'un contact connu, sinon la partie
 * locale pour une adresse de la messagerie, sinon l'adresse telle quelle.
 */
fun contactDisplayName(contact: String): String =
    ContactsStore.nameOf(contact) ?: if (isTelexoAddress(contact)) contact.substringBefore("@") else contact

/** Initiales pour l'avatar d'une adresse (ex. "prenom.nom" → "PN"). */
fun contactInitials(contact: String): String {
    val local = contact.substringBefore("@")
    // Dropping blank pieces, as in "a..b", means each kept part has a first character for first()
    // below.
    val parts = local.split(".", "-", "_").filter { it.isNotBlank() }
    // Single-part names take two letters ("jo" → "JO"); an empty local part gives "?".
    return if (parts.size >= 2) "${parts[0].first()}${parts[1].first()}".uppercase()
    else local.take(2).uppercase().ifEmpty { "?" }
}
