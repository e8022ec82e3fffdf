/*
 * Lazy-list item content that renders a label and its values as a badge group row, with badge
 * clicks forwarded unchanged.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TitleDetailsInfoSheetBadgeItem(
    private val items: List<Pair<String?, List<String>>>,
    private val onBadgeClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The label may be null; the values list is passed on as is.
        val (label, values) = items[index]
        TitleDetailsBadgeGroupRow(
            label = label,
            values = values,
            onBadgeClick = onBadgeClick,
        )
    }
}
