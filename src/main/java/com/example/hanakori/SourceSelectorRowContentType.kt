/*
 * Returns a null content type for every source row after indexing items, which throws on an
 * out-of-range index.
 */
package com.example.hanakori

import com.example.hanakori.data.VideoSource

internal class SourceSelectorRowContentType(
    private val items: List<VideoSource>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
