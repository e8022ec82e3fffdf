/*
 * Viewer login state and saved watch progress for one episode.
 */
package com.example.hanakori.data

data class EpisodeViewerState(
    val authenticated: Boolean = false,
    val watchedSeconds: Double = 0.0,
    val saveRevision: Int = 0,
)
