package com.example.hanakori.data

/**
 * A badge names a filter value, so it can open the catalogue filtered by categorySlug and slug.
 */
data class TitleBadge(
    val category: String = "",
    val categorySlug: String = "",
    val name: String = "",
    val slug: String = "",
)
