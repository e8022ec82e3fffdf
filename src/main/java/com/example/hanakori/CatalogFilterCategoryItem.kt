/*
 * Renders one option of a filter group as a row whose selected state comes from the draft filter
 * map, looked up by group slug and option slug. Clicking reports the option slug and whether the
 * group allows multiple choices.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hanakori.data.FilterGroup
import com.example.hanakori.data.FilterOption

@Composable
internal fun CatalogFilterCategoryItem(
    scope: LazyItemScope,
    option: FilterOption,
    draftFilters: Map<String, Set<String>>,
    filter: FilterGroup,
    allowsMultiple: Boolean,
    onToggleOption: (String, Boolean) -> Unit,
) {
    // singleChoice is the inverse of allowsMultiple, and the click lambda is remembered on all
    // three values it captures.
    CatalogFilterOptionRow(
        label = option.name,
        swatchHex = null,
        count = option.count,
        selected = isDraftOptionSelected(draftFilters, filter.slug, option.slug),
        singleChoice = !allowsMultiple,
        onClick =
            remember(onToggleOption, option, allowsMultiple) {
                { onToggleOption(option.slug, allowsMultiple) }
            },
    )
}
