/*
 * Adapts a per-dubbing content-type function to the index-only form a lazy list uses, by looking
 * up each index in items.
 */
package com.example.hanakori

import com.example.hanakori.data.SeasonDubbingMatrixDubbing

internal class SeasonDubbingMatrixContentType(
    private val contentType: (SeasonDubbingMatrixDubbing) -> Any?,
    private val items: List<SeasonDubbingMatrixDubbing>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
