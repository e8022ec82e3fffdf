/*
 * Shows one season of a lazy list as a chip with a calendar icon and no subtitle. The lazy list
 * invokes it for each index, and selection is matched by season id.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.hanakori.data.SeasonSummary

internal class PlaybackSeasonPickerItem(
    private val items: List<SeasonSummary>,
    private val fieldModifier: Modifier,
    private val selectedSeasonId: Int?,
    private val expandable: Boolean,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        // Only row 0 gets fieldModifier.
        val rowModifier = if (index == 0) fieldModifier else Modifier
        val isSelected = season.id == selectedSeasonId
        Box(
            modifier = rowModifier,
            contentAlignment = Alignment.TopStart
        ) {
            // The keys cover every value the lambda captures, so the click never acts on a stale
            // selection.
            val onClick = remember(expandable, season, selectedSeasonId, onSelect) {
                {
                    // A click reports the season only if the picker is expandable and the season
                    // is not already selected, so tapping the current season does nothing.
                    if (expandable && season.id != selectedSeasonId) {
                        onSelect(season.id)
                    }
                }
            }

            TitleOptionChip(
                title = season.name,
                subtitle = "",
                isSelected = isSelected,
                onClick = onClick,
                icon = Icons.Rounded.CalendarMonth
            )
        }
    }
}
