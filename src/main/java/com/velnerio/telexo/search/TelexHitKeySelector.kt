/*
 * Maps a search entry to a lazy list key made of a telex prefix and the row id.
 */
package com.velnerio.telexo.search

// Lazy list key for a telex hit.
internal object TelexHitKeySelector : Function1<SearchStore.Entry, String> {

    override fun invoke(it: SearchStore.Entry): String {
        // The prefix keeps keys unique when a telex and a mail share an id.
        return "t-" + it.row.id
    }
}
