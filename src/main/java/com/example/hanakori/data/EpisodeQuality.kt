package com.example.hanakori.data

/**
 * quality is a label such as "720p"; height is in pixels, 0 when unknown.
 */
data class EpisodeQuality(
    val quality: String = "",
    val height: Int = 0,
    val contentType: String = "",
    val playbackUrl: String = "",
)
