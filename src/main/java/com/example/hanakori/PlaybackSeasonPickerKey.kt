/*
 * Turns a key function of index and season into a key lookup by index for the lazy list.
 */
package com.example.hanakori

import com.example.hanakori.data.SeasonSummary

internal class PlaybackSeasonPickerKey(
    private val key: (Int, SeasonSummary) -> Any,
    private val items: List<SeasonSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
