package com.example.hanakori.data

/**
 * A light catalog may come with filter options whose counts are all zero; those are hydrated later.
 */
data class CatalogResponse(
    val titles: List<TitleSummary> = emptyList(),
    val resultsCount: Int = 0,
    val sort: String = "",
    val sortOptions: List<SortOption> = emptyList(),
    val filters: List<FilterGroup> = emptyList(),
    val selectedFilters: Map<String, List<String>> = emptyMap(),
    val selectedFilterChips: List<SelectedFilterChip> = emptyList(),
)
