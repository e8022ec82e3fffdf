package com.example.hanakori.data

/**
 * A bare instance has no titles.
 */
data class HomeResponse(
    val titles: List<TitleSummary> = emptyList(),
)
