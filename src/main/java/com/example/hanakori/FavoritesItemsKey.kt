/*
 * Maps a lazy-list index to a key by applying key to items[index].
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

internal class FavoritesItemsKey(
    private val key: (Any) -> Any,
    private val items: List<TitleSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
