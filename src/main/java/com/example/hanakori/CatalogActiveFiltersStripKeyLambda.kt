package com.example.hanakori

/** Maps a list index to the key of the item at that index. */
class CatalogActiveFiltersStripKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside the list throws before `key` runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
