/*
 * Adapts a per-entry content type function to the index-based form a lazy list asks for, by
 * looking the index up in the captured items list.
 */
package com.velnerio.telexo.search

internal class SearchHitContentTypeAt : Function1<Int, Any?> {
    private val contentType: Function1<SearchStore.Entry, Any?>
    private val items: List<SearchStore.Entry>

    constructor(contentType: Function1<SearchStore.Entry, Any?>, items: List<SearchStore.Entry>) {
        this.contentType = contentType
        this.items = items
    }

    /**
     * Maps a lazy list index to its entry's content type; an index outside items throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(this.items[index])
    }
}
