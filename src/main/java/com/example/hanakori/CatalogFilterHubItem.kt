/*
 * Renders one filter group in the hub list as a row showing the group name and how many draft
 * selections it has, followed by a faint divider. Clicking opens that group through
 * onOpenCategory.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.hanakori.data.FilterGroup
import com.example.hanakori.ui.theme.ColorTokens

@Composable
internal fun CatalogFilterHubItem(
    scope: LazyItemScope,
    filter: FilterGroup,
    draftFilters: Map<String, Set<String>>,
    onOpenCategory: (FilterGroup) -> Unit,
) {
    CatalogFilterHubRow(
        label = filter.name,
        trailingHex = null,
        count = draftSelectionCount(draftFilters, filter.slug),
        onClick = remember(onOpenCategory, filter) { { onOpenCategory(filter) } },
    )
    // The divider is inset 18dp on each side and uses the card border color at 35% alpha.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 18.dp),
        color = ColorTokens.cardBorder.copy(alpha = 0.35f),
    )
}
