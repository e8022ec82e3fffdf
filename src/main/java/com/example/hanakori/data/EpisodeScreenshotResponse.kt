package com.example.hanakori.data

/**
 * queued is true when the server captures the frame later.
 */
data class EpisodeScreenshotResponse(
    val success: Boolean = false,
    val queued: Boolean = false,
    val url: String = "",
    val error: String? = null,
)
