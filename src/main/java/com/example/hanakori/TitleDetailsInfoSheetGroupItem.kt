/*
 * Lazy-list item content that renders the filter group at an index as a row, with badge clicks
 * passed through.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.hanakori.data.TitleFilterGroup

internal class TitleDetailsInfoSheetGroupItem(
    private val items: List<TitleFilterGroup>,
    private val onBadgeClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws rather than rendering an empty row.
        val group = items[index]
        TitleDetailsFilterGroupRow(
            group = group,
            onBadgeClick = onBadgeClick,
        )
    }
}
