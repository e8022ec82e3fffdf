package com.example.hanakori.data

/**
 * The defaults describe an anonymous viewer with no episode to resume (id 0).
 */
data class TitleViewerState(
    val authenticated: Boolean = false,
    val resumeEpisodeId: Int = 0,
)
