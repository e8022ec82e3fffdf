package com.example.hanakori.data

/**
 * titles are meaningful only when authenticated is true.
 */
data class FavoritesResponse(
    val authenticated: Boolean = false,
    val titles: List<TitleSummary> = emptyList(),
)
