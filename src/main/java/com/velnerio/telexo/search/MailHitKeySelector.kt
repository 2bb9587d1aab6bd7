/*
 * Maps a search entry to a lazy list key built from a mail prefix and its row id.
 */
package com.velnerio.telexo.search

// Lazy list key for a mail hit.
internal object MailHitKeySelector : Function1<SearchStore.Entry, String> {

    override fun invoke(it: SearchStore.Entry): String {
        // The prefix keeps mail keys apart from telex keys with the same id.
        return "m-" + it.row.id
    }
}
