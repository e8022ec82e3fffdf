package com.example.hanakori.data

/**
 * type "multiselect" allows several values in the group; any other type allows one.
 */
data class FilterGroup(
    val name: String = "",
    val slug: String = "",
    val type: String = "",
    val options: List<FilterOption> = emptyList(),
)
