/*
 * Lists video sources, a default source id of "default", and two false-by-default flags.
 */
package com.example.hanakori.data

data class TitleSourcesResponse(
    val sources: List<VideoSource> = emptyList(),
    val defaultSourceId: String = "default",
    val hasLocalEpisodes: Boolean = false,
    val hasKodik: Boolean = false,
)
