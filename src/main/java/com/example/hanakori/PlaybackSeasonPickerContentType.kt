/*
 * Content-type lookup for season rows: an out-of-range index throws, and every other index gets
 * null.
 */
package com.example.hanakori

import com.example.hanakori.data.SeasonSummary

internal class PlaybackSeasonPickerContentType(
    private val items: List<SeasonSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
