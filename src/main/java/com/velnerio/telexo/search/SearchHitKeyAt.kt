/*
 * Adapts a per-entry key function to an index-based one by reading the entry at that index from
 * the items list it was built with.
 */
package com.velnerio.telexo.search

internal class SearchHitKeyAt : Function1<Int, Any> {
    private val key: Function1<SearchStore.Entry, Any>
    private val items: List<SearchStore.Entry>

    constructor(key: Function1<SearchStore.Entry, Any>, items: List<SearchStore.Entry>) {
        this.key = key
        this.items = items
    }

    /**
     * Maps a lazy list index to its entry's key; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key(this.items[index])
    }
}
