/*
 * Renders one row of the sort option list. The option at each index is shown by its label and
 * marked selected when its value equals the draft sort string.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hanakori.data.SortOption

internal class FilterSortItemContent(
    private val items: List<SortOption>,
    private val draftSort: String,
    private val onSelectSort: (SortOption) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The list must be built with items.size entries, since an index outside items throws.
        val option = items[index]
        // Selection compares option.value to draftSort as plain strings, so several options that
        // share a value would all appear selected.
        CatalogFilterOptionRow(
            option.label,
            null,
            null,
            option.value == draftSort,
            true,
            remember(onSelectSort, option) { SelectSortAction(onSelectSort, option) },
        )
    }
}
