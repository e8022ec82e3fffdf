package com.example.hanakori

/**
 * Maps a list index to a key built from the index and the item; the key cannot be null.
 */
internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
