/*
 * Turns an item-based content-type lambda into an index-based one by looking up items[index].
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

internal class FavoritesItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<TitleSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
