package com.example.hanakori

/** Maps a list index to the content type of the item at that index. */
class CatalogFilterHubContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside the list throws before `contentType` runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
