/*
 * Maps a list index to the content type that contentType computes for the item at that index.
 */
package com.example.hanakori

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
