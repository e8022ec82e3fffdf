package com.example.hanakori.data

/**
 * seasonNumber is null when the server gives none; episodeIds lists the season's episodes.
 */
data class SeasonSummary(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val seasonNumber: Int? = null,
    val episodeIds: List<Int> = emptyList(),
)
