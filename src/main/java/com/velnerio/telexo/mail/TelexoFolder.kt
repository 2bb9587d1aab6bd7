package com.velnerio.telexo.mail

import kotlinx.serialization.Serializable

// ─── Folders ─────────────────────────────────────────────────────────────────

@Serializable
data class TelexoFolder(
    val name: String,
    val total: Int? = null,
    val unread: Int? = null,
) {
    /** Identity key; the folder name itself. */
    val id: String get() = name

    /** Account id of an external folder, null for a local one. */
    val extAccountId: String? get() =
        EXT_RE.find(name)?.groupValues?.get(1)

    /**
     * For an external folder, drops the text up to the second ':', keeping any later colons in the
     * mailbox name.
     */
    val bareName: String get() =
        if (extAccountId != null) name.substringAfter(':').substringAfter(':')
        else name

    /**
     * Only exact, case-sensitive names get a French label; any other name is shown as is.
     */
    val displayName: String get() = when (bareName) {
        "INBOX"   -> "Boîte de réception"
        "Archive" -> "Archive"
        "Sent"    -> "Envoyés"
        "Drafts"  -> "Brouillons"
        "Trash"   -> "Corbeille"
        "Spam"    -> "Indésirables"
        "ALL"     -> "Toutes les boîtes"
        else      -> bareName
    }
}
