package com.example.hanakori.data

/**
 * value is sent as the catalog's sort parameter; label is shown.
 */
data class SortOption(
    val value: String = "",
    val label: String = "",
)
