/*
 * Maps an index to a key by looking up the dubbing at that index and passing it to the key
 * function; an index outside items throws.
 */
package com.example.hanakori

import com.example.hanakori.data.SeasonDubbingMatrixDubbing

internal class SeasonDubbingKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<SeasonDubbingMatrixDubbing>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
