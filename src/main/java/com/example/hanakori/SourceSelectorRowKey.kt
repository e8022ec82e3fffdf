/*
 * Adapts a key function of index and source to an index-only lookup over items.
 */
package com.example.hanakori

import com.example.hanakori.data.VideoSource

internal class SourceSelectorRowKey(
    private val key: (Int, VideoSource) -> Any,
    private val items: List<VideoSource>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
