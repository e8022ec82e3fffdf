package com.example.hanakori

/**
 * Like the key mappers above, but the key also receives the index and cannot be null.
 */
internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
