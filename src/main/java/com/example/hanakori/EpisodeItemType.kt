/*
 * Gives every index a null content type, though reading items first throws on out-of-range
 * indices.
 */
package com.example.hanakori

internal class EpisodeItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
