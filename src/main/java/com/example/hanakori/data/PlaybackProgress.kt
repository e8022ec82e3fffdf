/*
 * Records where playback of one episode of a title stopped, with position and duration in
 * milliseconds.
 */
package com.example.hanakori.data

data class PlaybackProgress(
    val titleSlug: String = "",
    val episodeId: Int = 0,
    val episodeName: String = "",
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val updatedAt: String = ""
)
