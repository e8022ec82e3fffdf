package com.example.hanakori.data

/**
 * seasonId 0 means the episode has no season; episodeNumber is null when the server gives none.
 */
data class EpisodeSummary(
    val id: Int = 0,
    val name: String = "",
    val episodeNumber: Int? = null,
    val sortOrder: Int = 0,
    val seasonId: Int = 0,
    val seasonName: String = "",
    val seasonSlug: String = "",
    val dubbingName: String = "",
    val dubbingSlug: String = "",
)
