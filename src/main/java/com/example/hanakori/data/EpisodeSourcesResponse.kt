package com.example.hanakori.data

/**
 * Fresh stream data of one episode; qualities stay empty while processing.
 */
data class EpisodeSourcesResponse(
    val streamRefreshedAt: String = "",
    val streamRefreshedLabel: String = "",
    val qualities: List<EpisodeQuality> = emptyList(),
)
