/*
 * Draws one active filter as a selected chip labeled "category: value" that hands itself to
 * onRemove when clicked.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hanakori.data.SelectedFilterChip

@Composable
internal fun CatalogActiveFiltersStripItem(
    scope: LazyItemScope,
    chip: SelectedFilterChip,
    onRemove: (SelectedFilterChip) -> Unit,
) {
    // The click lambda is remembered per onRemove and chip, so recomposition reuses it until
    // either changes.
    CompactCatalogChip(
        text = "${chip.categoryName}: ${chip.valueName}",
        selected = true,
        onClick = remember(onRemove, chip) { { onRemove(chip) } },
    )
}
