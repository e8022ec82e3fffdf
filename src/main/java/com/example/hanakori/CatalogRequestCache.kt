/*
 * Builds order-independent cache keys for catalog requests and chooses which filter options and
 * groups are shown. Counts are treated as loaded once any option in any group has a positive
 * count, and until then every option stays visible.
 */
package com.example.hanakori

import com.example.hanakori.data.FilterGroup
import com.example.hanakori.data.FilterOption

internal fun buildCatalogRequestCacheKey(
    kind: String,
    query: String,
    sort: String,
    filters: Map<String, List<String>>,
): String {
    // Keys and values are sorted and blank values dropped, so {b=[y,x], a=[z]} and {a=[z],
    // b=[x,y]} both become "a=z|b=x,y".
    val normalizedFilters = filters.entries
        .sortedBy { it.key }
        .joinToString(separator = "|") { (key, values) ->
            "$key=${values.filter(String::isNotBlank).sorted().joinToString(",")}"
        }
    return listOf(kind, query.trim(), sort.trim(), normalizedFilters).joinToString(separator = "::")
}

/**
 * Also true for an empty list, because none() holds when no group matches.
 */
internal fun catalogFiltersNeedHydration(filters: List<FilterGroup>): Boolean =
    filters.none { group -> group.options.any { option -> option.count > 0 } }

internal fun visibleFilterOptions(
    options: List<FilterOption>,
    selectedSlugs: Set<String>,
    countsLoaded: Boolean,
): List<FilterOption> = if (!countsLoaded) {
    options
} else {
    options.filter { option -> option.count > 0 || option.slug in selectedSlugs }
}

internal fun visibleFilterGroups(
    filters: List<FilterGroup>,
    activeSlugsByGroup: Map<String, List<String>>,
): List<FilterGroup> {
    val countsLoaded = filters.any { group -> group.options.any { option -> option.count > 0 } }
    return filters.mapNotNull { group ->
        val selectedSlugs = activeSlugsByGroup[group.slug].orEmpty().toSet()
        val visibleOptions = visibleFilterOptions(
            options = group.options,
            selectedSlugs = selectedSlugs,
            countsLoaded = countsLoaded,
        )
        // Groups left with no visible option are dropped rather than shown empty.
        if (visibleOptions.isEmpty()) {
            null
        } else {
            group.copy(options = visibleOptions)
        }
    }
}
