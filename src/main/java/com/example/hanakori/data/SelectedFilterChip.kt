package com.example.hanakori.data

/**
 * One active filter value, shown as "categoryName: valueName".
 */
data class SelectedFilterChip(
    val categoryName: String = "",
    val categorySlug: String = "",
    val valueName: String = "",
    val valueSlug: String = "",
)
