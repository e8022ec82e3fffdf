package com.example.hanakori.data

/**
 * count is the number of titles with this value; 0 also means counts are not loaded yet.
 */
data class FilterOption(
    val name: String = "",
    val slug: String = "",
    val count: Int = 0,
)
