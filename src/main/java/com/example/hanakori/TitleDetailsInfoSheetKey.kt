/*
 * Maps a lazy-list index to the key of the item there.
 */
package com.example.hanakori

internal class TitleDetailsInfoSheetKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
