/*
 * Renders the dubbing chip for one lazy-list index. The chip is marked selected when its dubbingId
 * equals selectedDubbingId. Its click action is remembered against onSelect, selectedEntry and the
 * item, so recomposition reuses it until one of those changes.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.example.hanakori.data.SeasonDubbingMatrixDubbing
import com.example.hanakori.data.SeasonDubbingMatrixEntry

internal class SeasonDubbingMatrixItem(
    private val items: List<SeasonDubbingMatrixDubbing>,
    private val selectedDubbingId: Int?,
    private val onSelect: (SeasonDubbingMatrixEntry, SeasonDubbingMatrixEntry?, SeasonDubbingMatrixDubbing) -> Unit,
    private val selectedEntry: SeasonDubbingMatrixEntry
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes straight into items, so the index must come from the same list that sized the
        // lazy list, or this throws.
        val item = items[index]
        // Blank names fall back to the slug, and a zero episode count leaves the subtitle
        // empty. A null selectedDubbingId never marks a chip selected.
        TitleOptionChip(
            title = item.dubbingName.ifBlank { item.dubbingSlug },
            subtitle = item.episodeCount
                .takeIf { it > 0 }
                ?.let { stringResource(R.string.title_selector_episodes, it) }
                .orEmpty(),
            isSelected = item.dubbingId == selectedDubbingId,
            onClick = remember(onSelect, selectedEntry, item) {
                // Packs onSelect with the current entry and this dubbing into one action object. A
                // new selectedEntry or item replaces the remembered instance.
                SeasonDubbingMatrixPickerAction(
                    onSelect = onSelect,
                    selectedEntry = selectedEntry,
                    item = item
                )
            },
            icon = Icons.Rounded.Mic
        )
    }
}
