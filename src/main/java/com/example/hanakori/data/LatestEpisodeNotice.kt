package com.example.hanakori.data

/**
 * The newest episode of a title; episodeId 0 means none.
 */
data class LatestEpisodeNotice(
    val episodeId: Int = 0,
    val name: String = "",
    val dubbingName: String = "",
    val publishedAt: String = "",
)
