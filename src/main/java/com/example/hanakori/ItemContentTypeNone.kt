/*
 * Gives null as the content type for every index, but items[index] still throws when the index is
 * out of range.
 */
package com.example.hanakori

internal class ItemContentTypeNone(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
