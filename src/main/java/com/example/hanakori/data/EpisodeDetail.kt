package com.example.hanakori.data

/**
 * An empty qualities list means the sources are still being processed.
 */
data class EpisodeDetail(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val episodeNumber: Int? = null,
    val seasonId: Int = 0,
    val dubbingName: String = "",
    val dubbingSlug: String = "",
    val streamRefreshedAt: String = "",
    val streamRefreshedLabel: String = "",
    val qualities: List<EpisodeQuality> = emptyList(),
    // Timeline preview sprite: frames of previewFrameWidth x previewFrameHeight, previewColumns a row,
    // one every previewIntervalSeconds; a blank URL means no preview.
    val previewSpriteUrl: String = "",
    val previewFrameWidth: Int = 0,
    val previewFrameHeight: Int = 0,
    val previewColumns: Int = 0,
    val previewIntervalSeconds: Double = 0.0,
)
