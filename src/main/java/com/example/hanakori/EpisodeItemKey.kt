/*
 * Adapts a two-argument key function into an index-to-key lookup over items.
 */
package com.example.hanakori

internal class EpisodeItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
